package app.solvedor.pinzona.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import app.solvedor.pinzona.data.Rt
import kotlinx.coroutines.launch

@Composable
fun BotonRefrescar() {
    // Tied to this composition, so a running refresh is cancelled when it leaves.
    val scope = rememberCoroutineScope()
    // While Rt.cargando is true the button is replaced by the indicator, so this control cannot
    // start a second refresh.
    if (Rt.cargando) {
        Cargando("Leyendo el router…")
    } else {
        Boton2("Actualizar", Icons.Filled.Refresh, onClick = {
            scope.launch { refrescarRouter() }
        })
    }
}
