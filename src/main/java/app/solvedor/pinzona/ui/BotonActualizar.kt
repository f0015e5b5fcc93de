package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Velocidad

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** El botón de "Actualizar": vuelve a leer el estado del router. Mientras se trabaja, muestra la carga. */
@Composable
internal fun RowScope.BotonActualizar(
    scope: CoroutineScope,
    trabajando: MutableState<Boolean>,
    e: MutableState<Velocidad.Estado>,
    msj: MutableState<Pair<String, Tipo>?>
) {
    // While a change is in progress, the spinner takes the button's place, so a refresh cannot
    // start on top of it.
    if (trabajando.value) {
        Cargando("Aplicando…")
    } else {
        Boton2("Actualizar", Icons.Filled.Refresh) {
            // The read runs in the given scope, not during composition, and reports through e and
            // msj.
            scope.launch { leerYa(e, msj) }
        }
    }
}
