package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Tasa de bajada total (todo el router) con su color de acento. */
@Composable
internal fun ColumnScope.DatoBajada(wan: MutableState<Pair<Long, Long>?>) {
    // Before the first WAN reading arrives, a dash is shown instead of a rate.
    Dato("Internet bajando (todo el router)", wan.value?.let { velocidad(it.first) } ?: "—", color = Pz.green)
}
