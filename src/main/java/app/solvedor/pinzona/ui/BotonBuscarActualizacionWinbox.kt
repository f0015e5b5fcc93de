/*
 * Compose button that starts a Winbox update check in the given coroutine scope. It shares the
 * busy label, the version and the message states with revisarWinbox, which reports through them.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BotonBuscarActualizacionWinbox(
    private val scope: CoroutineScope,
    private val trabajando: MutableState<String?>,
    private val version: MutableState<String?>,
    private val msj: MutableState<Pair<String, Tipo>?>
) {
    @Composable
    operator fun RowScope.invoke() {
        Boton2(
            "Buscar actualización de Winbox",
            Icons.Filled.SystemUpdate,
            enabled = trabajando.value == null,
            onClick = {
                trabajando.value = "Revisando Winbox"
                scope.launch { revisarWinbox(version, msj, trabajando) }
            }
        )
    }
}
