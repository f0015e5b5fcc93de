/*
 * Shows, inside a row, either a loading indicator or a backup button, depending on the shared
 * working flag. Pressing the button hands `hacer` the held scope and states, plus a suspend step
 * that records a use under "respaldo" and then runs the backup.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Respaldos
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** El contenido de la pantalla de respaldos. */
class PantallaRespaldosContenido(
    private val scope: CoroutineScope,
    private val trabajando: MutableState<Boolean>,
    private val pedir: MutableState<(suspend (String, String) -> String?)?>,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val lista: MutableState<List<Respaldos.Archivo>>,
    private val pcs: MutableState<List<File>>,
) {
    /** Muestra la carga mientras se trabaja; si no, el botón que hace un respaldo. */
    @Composable
    fun RowScope.Contenido() {
        // Reading `trabajando.value` inside the composable makes the row recompose whenever that
        // flag changes.
        if (trabajando.value) Cargando("Trabajando…") else Boton("Hacer un respaldo ahora", Icons.Filled.Backup) {
            // The lambda receives two strings from `hacer` and forwards them unchanged to the
            // backup.
            hacer(scope, pedir, trabajando, msj, lista, pcs) { u, c ->
                Master.gastar("respaldo")
                // `Master.gastar` runs first on every attempt, and this call, as the lambda's last
                // expression, supplies its result.
                Respaldos.hacer(u, c)
            }
        }
    }
}
