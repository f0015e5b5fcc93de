/*
 * Lists each sale plan from Rt.planesVenta as a row inside a caller's Column, with dividers
 * between rows. Each row shows the plan name, a summary line, the price, how many of its entries
 * from Rt.fichasDelPlan are SIN_USAR, and an edit button. Pressing the button writes that plan
 * into the editar state the caller passed in.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.EstadoReal
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.impresion.durTexto

/**
 * editar is owned by the caller. This class only ever sets it to a plan and never clears it.
 */
internal class PlanCardContent(private val editar: MutableState<PlanRouter?>) {
    @Composable
    fun ColumnScope.Content() {
        // A divider goes only before rows after the first, so three plans give two dividers and an
        // empty list draws nothing.
        Rt.planesVenta.forEachIndexed { i, p ->
            if (i>0) HorizontalDivider(color = Pz.borde)
            Row(Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column whatever width the price, count and button leave.
                // In the summary, a speed with four or more whitespace-separated parts adds "con
                // ráfaga". A blank equipos counts as "1", and only exactly "1" reads singular.
                Column(Modifier.weight(1f)) {
                    Text(p.bonito, color = Pz.text, fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp)
                    // Summary line: duration, expiry, burst, speed, devices and origin
                    Text(listOfNotNull(
                        p.segundos?.let { durTexto(it) + when (p.corrido) {
                            // corrido true means the time counts from entry, false means it counts
                            // only while connected, and null adds no text.
                            true -> " corrido (desde que entra)"
                            false -> " pausado (solo conectado)"
                            null -> ""
                        } },
                        p.vence?.let { "vence en ${durTexto(it)}" },
                        if (p.velocidad.trim().split(Regex("\\s+")).size>=4)
                            "con ráfaga" else null,
                        if(p.velocidad.isNotBlank()) "Velocidad ${p.velocidad}" else "Sin límite de velocidad",
                        p.equipos.ifBlank{"1"}.let { e -> "$e ${if (e.trim()=="1") "equipo" else "equipos"}" },
                        if (p.origen != "PinZona") "Hecho con ${p.origen}" else null
                    ).joinToString(" · "), color = Pz.text2, fontSize = 13.sp)
                }
                // Shows "Sin precio" whenever monto is null; otherwise the text comes from
                // Dinero.texto(p.montos).
                Text(p.monto?.let { Dinero.texto(p.montos) } ?: "Sin precio",
                    color = Pz.text, modifier = Modifier.padding(end = 16.dp))
                // The fixed 80dp width keeps this count aligned across rows.
                Text("${Rt.fichasDelPlan(p).count{it.estado==EstadoReal.SIN_USAR}} listas",
                    color = Pz.text3, modifier = Modifier.width(80.dp))
                Boton2("Editar", Icons.Filled.Edit) { editar.value = p }
            }
        }
    }
}
