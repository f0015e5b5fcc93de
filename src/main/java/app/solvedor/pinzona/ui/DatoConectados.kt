/*
 * Renders the live user count as a Dato labelled Conectados.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Cantidad de usuarios conectados ahora. */
@Composable
internal fun ColumnScope.DatoConectados(lista: MutableState<List<EnVivo>>) {
    // Counts list entries, so an empty list shows 0.
    Dato("Conectados", lista.value.size.toString())
}
