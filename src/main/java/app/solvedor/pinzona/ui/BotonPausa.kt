package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Alterna el estado de pausa: muestra "Seguir" si está pausado y "Pausar" si no. */
@Composable
internal fun RowScope.BotonPausa(pausa: MutableState<Boolean>) {
    // The label and icon show the action a tap will take, not the current state.
    Boton2(if (pausa.value) "Seguir" else "Pausar",
        if (pausa.value) Icons.Filled.PlayArrow else Icons.Filled.Pause) { pausa.value = !pausa.value }
}
