/*
 * Shows the upload rate from the second element of the wan pair, formatted by velocidad.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Tasa de subida total (al router). */
@Composable
internal fun ColumnScope.DatoSubida(wan: MutableState<Pair<Long, Long>?>) {
    // A null pair shows a dash.
    Dato("Internet subiendo", wan.value?.let { velocidad(it.second) } ?: "—")
}
