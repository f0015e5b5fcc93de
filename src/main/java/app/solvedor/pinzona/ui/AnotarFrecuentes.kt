/*
 * Passes its fixed list of string pairs to Frecuentes.anotar each time it is invoked, suspending
 * until that call returns.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Frecuentes
import kotlin.Pair

internal class AnotarFrecuentes(
    private val l: List<Pair<String, String>>,
) {
    suspend operator fun invoke() {
        // Un fallo al anotar se ignora.
        try {
            Frecuentes.anotar(l)
        } catch (e: Throwable) {}
    }
}
