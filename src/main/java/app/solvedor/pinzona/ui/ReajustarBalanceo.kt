/*
 * Opens the router API on the IO dispatcher, passes bj to Balanceo.reajustar, and closes it
 * through use.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reajusta el balanceo en curso. */
suspend fun reajustarBalanceo(b: Bal, bj: Map<Int, Int>) = withContext(Dispatchers.IO) {
    b.api().use { a -> Balanceo.reajustar(a, bj) }
}
