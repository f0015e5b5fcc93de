/*
 * Shows the devices that browse without a ticket on the tool card, plus a form to add another.
 * Both removing and adding go through hacer with the shared scope, loading flag, message and state
 * holders. Each call gets a lambda that calls quitarLibre or agregarLibre on its rx. The caller
 * owns the form's field text as MutableState.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.EquipoLibre
import app.solvedor.pinzona.mikrotik.EstadoHerramientas

import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ContenidoHerramientas(
    estado: EstadoHerramientas,
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<EstadoHerramientas?>,
    libre: MutableState<String>,
    nota: MutableState<String>,
) {
    Text(
        "Navegan sin ficha (tu PC, la cámara, el punto de venta…).",
        color = Pz.text2,
    )
    estado.libres.forEach { l ->
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                listOf(l.mac, l.ip, l.nota).filter { it.isNotBlank() }.joinToString(" · "),
                color = Pz.text,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = {
                hacer(scope, cargando, msj, e, "Quitado.") { rx -> rx.quitarLibre(l) }
                // Solo los equipos con MAC tienen además una limpieza en segundo plano
                if (l.mac.isNotBlank()) Rt.fondo.launch { QuitarColaDeLibre(l).ejecutar() }
            }) { iconoQuitar() }
        }
    }
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The input is trimmed on every change, so a value made only of spaces becomes empty and
        // keeps Agregar disabled.
        Campo("MAC o IP", libre.value, Modifier.weight(1f)) { libre.value = it.trim() }
        Spacer(Modifier.width(8.dp))
        Campo("Nota", nota.value, Modifier.weight(1f)) { nota.value = it }
        Spacer(Modifier.width(8.dp))
        Boton2("Agregar", Icons.Filled.Add, enabled = libre.value.isNotBlank()) {
            // The lambda captures m and n, so it still gets the typed text after the fields are
            // cleared just below.
            val m = libre.value; val n = nota.value
            libre.value = ""; nota.value = ""
            hacer(scope, cargando, msj, e, "$m ya tiene paso libre.") { rx -> rx.agregarLibre(m, n) }
        }
    }
}
