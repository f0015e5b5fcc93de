/*
 * Shows a refresh button in the row that runs leer with the given Bal and scope.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

/** Vuelve a leer lo que la máquina tiene puesto. */
@Composable
internal fun RowScope.BotonLeerOtraVez(b: Bal, scope: CoroutineScope) {
    // The button appears only after a first read has finished and while ocupado is false.
    if (b.leido && !b.ocupado)
        Boton2("Leer otra vez", Icons.Filled.Refresh,
            onClick = { leer(b, scope) })
}
