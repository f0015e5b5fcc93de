package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TableView
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.impresion.Informes

import java.time.LocalDate

@Composable
fun PantallaVentas() {
    var periodo by remember { mutableStateOf(Periodo.HOY) }

    Pagina {
        // Holds the last export result or error text; it stays until the next export replaces it.
        var excel by remember { mutableStateOf<String?>(null) }

        Titulo(
            "Ventas",
            "Se cuenta como vendida cuando el cliente usa la ficha."
        ) {}
        // Nothing below is drawn until a router is available.
        if (NecesitaRouter()) return@Pagina
        ErrorRouter()

        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                Opciones(Periodo.entries, periodo, { it.titulo }) { periodo = it }
            }
            Boton2("Exportar a Excel", Icons.Filled.TableView,
                   onClick = {
                       // Primer día que entra en el período elegido.
                       val desde = when (periodo) {
                           Periodo.HOY -> LocalDate.now()
                           // Six days back plus today gives a seven-day window that includes
                           // today.
                           Periodo.SEMANA -> LocalDate.now().minusDays(6)
                           Periodo.MES -> LocalDate.now().withDayOfMonth(1)
                           Periodo.TODO -> LocalDate.of(2000, 1, 1)
                       }
                       val lista = ModoVendedora.filtrar(
                           if (periodo == Periodo.TODO) Rt.vendidas
                           else Rt.ventasDesde(desde))
                       excel = runCatching {
                           // Any failure in writing or opening the file is caught below and shown
                           // as text instead of crashing the screen.
                           val f = Informes.ventasExcel(lista, periodo.titulo)
                           Sistema.abrir(f)
                           "Guardado en ${f.absolutePath}"
                       }.getOrElse { "No se pudo: ${it.message}" }
                   })
        }
        excel?.let {
            Text(it, Modifier.padding(top = 4.dp), Pz.text3, fontSize = 12.sp)
        }

        // Primer día que entra en el período elegido.
        val desde = when (periodo) {
            Periodo.HOY -> LocalDate.now()
            Periodo.SEMANA -> LocalDate.now().minusDays(6)
            Periodo.MES -> LocalDate.now().withDayOfMonth(1)
            Periodo.TODO -> LocalDate.of(2000, 1, 1)
        }
        // The same filter as the export, so the totals and the exported file cover the same sales.
        val ventas = ModoVendedora.filtrar(
            if (periodo == Periodo.TODO) Rt.vendidas
            else Rt.ventasDesde(desde))

        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // One card per currency; the first currency gets the stronger label color.
            Dinero.monedas.forEachIndexed { i, div ->
                Tarjeta(Modifier.weight(1f)) {
                    Text(div.nombre.uppercase(), fontSize = 11.sp,
                        color = if (i == 0) Pz.text2 else Pz.text3)
                    Text("+ " + Dinero.formatear(ventas.sumOf {
                        if (it.divisa == div.codigo) it.precio else 0.0
                    }, div), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    // Cost is summed under the same currency code as the price, so a sale's cost
                    // is assumed to be in that sale's currency.
                    Text("costo " + Dinero.formatear(ventas.sumOf {
                        if (it.divisa == div.codigo) it.costo else 0.0
                    }, div), fontSize = 11.sp, color = Pz.text3)
                }
            }
            Tarjeta(Modifier.weight(1f)) {
                Text("FICHAS", fontSize = 11.sp, color = Pz.text3)
                Text("${ventas.size}", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Row(Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f)) {
                Seccion("Por plan")
                Resumen(ventas.groupBy { it.plan })
            }
            // Limited sellers do not see the per-seller breakdown.
            if (!ModoVendedora.limitado) Column(Modifier.weight(1f)) {
                Seccion("Por vendedor")
                // Sales with no seller are grouped under the owner.
                Resumen(ventas.groupBy { it.vendedor ?: "Dueño" })
            }
        }

        Seccion("Detalle")
        if (ventas.isEmpty()) Text("No hay ventas en este tiempo.",
                                   color = Pz.text2) else
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            Fila("CÓDIGO", "PLAN", "CLIENTE", "VALOR", header = true, mono = setOf(0))
            // Newest sale first.
            ventas.sortedByDescending { it.vendidaEn }.forEach {
                Fila(Formato.FMT_FECHA.format(it.vendidaEn),
                     "P${it.plan} · ${Formato.minutos(it.duracionSec)}",
                     it.cliente.ifBlank { " " },
                     precioDe(it),
                     mono = setOf(0))
            }
        }
    }
}
