package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.impresion.Bluetooth
import app.solvedor.pinzona.impresion.emparejarCercano
import kotlinx.coroutines.launch

/**
 * La térmica Bluetooth de la tarjeta de impresora: la elegida, las emparejadas para escoger una,
 * las cercanas para emparejar, y los ajustes Bluetooth de Windows.
 */
@Composable
internal fun ImpresoraBluetooth() {
    val scope = rememberCoroutineScope()
    var puertos by remember { mutableStateOf<List<Bluetooth.Puerto>?>(null) }
    var cercanas by remember { mutableStateOf<List<Bluetooth.Cercano>>(emptyList()) }
    var ocupado by remember { mutableStateOf<String?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    fun buscar() = scope.launch { ocupado = "Buscando las emparejadas…"; puertos = Bluetooth.buscar(); ocupado = null }

    Text(
        AjustesPc.nombreBt?.let { "Impresora Bluetooth: $it (${AjustesPc.puertoBt})" } ?: "Aún no escoges la impresora Bluetooth.",
        color = Pz.text, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp),
    )
    Row(Modifier.padding(vertical = 6.dp), Arrangement.spacedBy(8.dp)) {
        Boton2("Buscar emparejadas", Icons.Filled.Search, enabled = ocupado == null) { buscar() }
        Boton2("Emparejar una nueva", Icons.Filled.Bluetooth, enabled = ocupado == null) {
            scope.launch {
                ocupado = "Buscando impresoras cercanas…"; aviso = null
                cercanas = Bluetooth.buscarNuevas()
                if (cercanas.isEmpty()) aviso = "No encontré equipos Bluetooth cercanos sin emparejar. Prende la impresora."
                ocupado = null
            }
        }
        TextoBoton("Ajustes Bluetooth de Windows") { Bluetooth.abrirEmparejar() }
    }
    ocupado?.let { Cargando(it) }
    puertos?.let { l ->
        if (l.isEmpty()) Aviso("No hay impresoras Bluetooth emparejadas.", Tipo.AVISO)
        l.forEach { p -> Fila(p.nombre, p.com) { TextoBoton("Usar") { AjustesPc.ponerBt(p.com, p.nombre) } } }
    }
    cercanas.forEach { c ->
        Fila(c.nombre, "Sin emparejar") {
            TextoBoton("Emparejar", ocupado == null) {
                scope.launch {
                    ocupado = "Emparejando ${c.nombre}…"
                    val ok = emparejarCercano(c)
                    ocupado = null
                    aviso = if (ok) "${c.nombre} quedó emparejada: escógela en la lista." else "No se pudo emparejar ${c.nombre}."
                    if (ok) { cercanas = cercanas - c; buscar() }
                }
            }
        }
    }
    aviso?.let { Aviso(it, Tipo.INFO) }
}
