package app.solvedor.pinzona.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Navegación entre pantallas: un solo estado compartido. */
object Nav {
    /**
     * Backed by Compose state, so assigning actual recomposes every reader; starts on Inicio.
     */
    var actual by mutableStateOf(Pantalla.Inicio)
}
