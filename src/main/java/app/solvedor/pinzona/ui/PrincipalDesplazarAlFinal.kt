/*
 * Scrolls the held ScrollState to its maxValue at call time, animating and suspending until done.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.ScrollState

internal class PrincipalDesplazarAlFinal(
    private val desliza: ScrollState,
) {
    suspend operator fun invoke() {
        desliza.animateScrollTo(desliza.maxValue)
    }
}
