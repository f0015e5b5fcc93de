/*
 * Returns a lambda that calls buscar with these captured arguments each time it is invoked.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun buscarAccion(scope: CoroutineScope, buscando: MutableState<Boolean>, asis: Asis): () -> Unit =
    { buscar(scope, buscando, asis) }
