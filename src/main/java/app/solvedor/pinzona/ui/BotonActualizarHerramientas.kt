/*
 * Shows a refresh button that passes the shared Compose states (loading flag, tools state,
 * minutes, DNS and message) to leer when pressed, and shows Cargando instead while the loading
 * flag is true.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.solvedor.pinzona.mikrotik.EstadoHerramientas
import kotlinx.coroutines.CoroutineScope

class BotonActualizarHerramientas(
    private val scope: CoroutineScope,
    private val cargando: MutableState<Boolean>,
    private val e: MutableState<EstadoHerramientas?>,
    private val minutos: MutableState<String>,
    private val dns: MutableState<String>,
    private val msj: MutableState<Pair<String, Tipo>?>
) {
    @Composable
    operator fun invoke(rowScope: RowScope){
        // Reading the state during composition makes every change to the loading flag recompose
        // and swap the button and indicator.
        if (cargando.value) {
            Cargando()
        } else {
            // Keyed on scope, so the same click lambda survives recompositions and is rebuilt only
            // when scope changes.
            val onClick = remember(scope) {
                {
                    leer(scope, cargando, e, minutos, dns, msj)
                }
            }
            Boton2(
                texto = "Actualizar",
                icono = Icons.Filled.Refresh,
                onClick = onClick
            )
        }
    }
}
