/*
 * Renders, inside a row, a loading indicator while cargando is true and otherwise a re-check
 * button that calls revisar with the held scope and state holders.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.mikrotik.Seguridad
import kotlinx.coroutines.CoroutineScope

class PantallaBlindajeBotonRevisar(
    private val scope: CoroutineScope,
    private val cargando: MutableState<Boolean>,
    private val hallazgos: MutableState<List<Seguridad.Hallazgo>?>,
    private val mensaje: MutableState<Pair<String, Tipo>?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading cargando.value subscribes this composable, so changing it recomposes the row.
        if (cargando.value) Cargando("Revisando…") else
            Boton2("Revisar otra vez", Icons.Filled.Refresh) {
                revisar(scope, cargando, hallazgos, mensaje)
            }
    }
}
