/*
 * Fixes file f so that invoking this object suspends on Respaldos.restaurarDesdePc(f, u, k).
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Respaldos
import java.io.File

class RestaurarDesdePc(private val f: File) {
    suspend operator fun invoke(u: String, k: String) = Respaldos.restaurarDesdePc(f, u, k)
}
