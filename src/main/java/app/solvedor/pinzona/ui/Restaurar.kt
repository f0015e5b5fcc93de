/*
 * Fixes n so that invoking this object suspends on Respaldos.restaurar(n, u, k).
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Respaldos

class Restaurar(private val n: String) {
    suspend operator fun invoke(u: String, k: String) = Respaldos.restaurar(n, u, k)
}
