/*
 * Draws the fiber client list inside a column: a message when the list is empty, then at most 300
 * rows, then a note if more were left out. Each row shows a colored status icon, the name and
 * details, the connection line, the payment status with its due date, a pay button and an overflow
 * menu. The pay button runs Fibra.reactivar through hacer. The menu content comes from
 * FibraMenuContent. The caller's MutableState holders are shared by every row: trabajando blocks
 * the pay buttons while work runs, and msj, e, cliente and borrar are handed on to hacer or to the
 * menu.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter

import app.solvedor.pinzona.data.Fibra

import kotlinx.coroutines.CoroutineScope

/** Fecha de corte de un cliente, como la lee la persona. */
private val FECHA: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/** Lista de clientes de fibra, hasta 300 filas: datos + estado + pago + menú. */
@Composable
fun ColumnScope.FilaCliente(
    lista: List<Fibra.Cliente>,
    c: List<Fibra.Cliente>,
    scope: CoroutineScope,
    estado: Fibra.Estado,
    trabajando: MutableState<Boolean>,
    msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Fibra.Estado?>,
    cliente: MutableState<Fibra.Cliente?>,
    borrar: MutableState<Fibra.Cliente?>,
) {
    // The message depends on c. If c is also empty there are no clients at all; otherwise c has
    // clients but lista holds none of them.
    if (lista.isEmpty())
        Text(
            if (c.isEmpty()) "Todavía no hay clientes de fibra." else "Ninguno coincide.",
            Modifier.padding(16.dp), color = Pz.text2
        )
    // Only the first 300 entries are composed. Because of the i > 0 check, dividers go between
    // rows and never above the first one.
    lista.take(300).forEachIndexed { i, cl ->
        if (i > 0) HorizontalDivider(color = Pz.borde)
        Row(
            Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cut takes priority over connected, so a cut client who is still online shows red.
            // Gray means neither cut nor connected.
            Icon(
                Icons.Filled.Router, null,
                tint = if (cl.cortado) Pz.red else if (cl.conectado) Pz.green else Pz.text3
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the username.
                Text(cl.nombre.ifBlank { cl.usuario }, color = Pz.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The username is always shown. The plan name appears only if some plan's perfil
                // equals cl.plan, and blank parts are dropped. For example, user ana with no
                // matching plan, phone 555 and marca X with a blank onu gives "usuario ana · 555 ·
                // ONU X".
                Text(
                    listOf(
                        "usuario ${cl.usuario}",
                        estado.planes.firstOrNull { it.perfil == cl.plan }?.nombre,
                        cl.telefono.takeIf { it.isNotBlank() },
                        // Marca y modelo de la ONU, si hay alguno.
                        listOf(cl.marca, cl.onu).filter { it.isNotBlank() }
                            .joinToString(" ").takeIf { it.isNotBlank() }?.let { "ONU $it" }
                    ).filterNotNull().joinToString(" · "),
                    color = Pz.text3, fontSize = 12.sp, maxLines = 1
                )
                Text(
                    if (cl.conectado) "Conectado · ${cl.ip} · ${cl.tiempo}" else "Desconectado",
                    color = if (cl.conectado) Pz.green else Pz.text3, fontSize = 12.sp
                )
            }
            Column(Modifier.width(150.dp), horizontalAlignment = Alignment.End) {
                // The first true case wins. A client who is both cut and overdue shows "Cortado".
                val (t, col) = when {
                    cl.cortado -> "Cortado" to Pz.red
                    cl.vencido -> "Venció" to Pz.red
                    cl.vencePronto -> "Vence pronto" to Pz.gold
                    else -> "Al día" to Pz.green
                }
                Text(t, color = col, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // With no corte date, the due-date line is omitted.
                cl.corte?.let { Text("Paga el ${it.format(FECHA)}", color = Pz.text2, fontSize = 12.sp) }
            }
            Spacer(Modifier.width(10.dp))
            // The button is disabled while trabajando is true, so a second reactivation can't
            // start from any row.
            Boton(
                if (cl.cortado) "Pagó: reactivar" else "Pagó", Icons.Filled.Paid,
                enabled = !trabajando.value
            ) {
                // The lambda returns the success text, built from the date that Fibra.reactivar
                // returns.
                hacer(scope, trabajando, msj, e) { api ->
                    val f = Fibra.reactivar(api, cl)
                    "Listo: ${cl.nombre.ifBlank { cl.usuario }} tiene internet hasta el ${f.format(FECHA)}."
                }
            }
            Spacer(Modifier.width(4.dp))
            // Each row keeps its own remembered open flag for its menu.
            val menu = remember { mutableStateOf(false) }
            Box {
                IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, null, tint = Pz.text2) }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    // El menú de la fila: datos, cortar, forzar reconexión y borrar (FibraMenuContent).
                    with(FibraMenuContent(cl, scope, menu, cliente, trabajando, msj, e, borrar)) { Content() }
                }
            }
        }
    }
    // Only the 300 rows above were drawn, so this tells how many clients exist in total.
    if (lista.size > 300)
        Text("Se muestran 300 de ${lista.size}. Usa la búsqueda.", Modifier.padding(16.dp),
            color = Pz.text3, fontSize = 12.sp)
}
