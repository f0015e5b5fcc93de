package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Monitoreo
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair

// Al lado del título: la rueda mientras carga, o el botón "Actualizar" para leer de nuevo.
@Composable
internal fun RowScope.PantallaSaludTitulo(
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    reg: MutableState<Monitoreo.Registro?>,
    msj: MutableState<Pair<String, Tipo>?>,
) {
    // The button only appears while cargando is false, so a new read cannot be started while the
    // spinner is showing.
    if (cargando.value) {
        Cargando()
    } else {
        Boton2("Actualizar", Icons.Filled.Refresh) {
            // All three states go to leer so it can change the spinner, the record and the
            // message.
            leer(scope, cargando, reg, msj)
        }
    }
}
