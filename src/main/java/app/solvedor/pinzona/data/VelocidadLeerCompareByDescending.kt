/*
 * Orders equipment by combined download plus upload rate, highest first.
 */
package app.solvedor.pinzona.data

import kotlin.comparisons.compareValues

class VelocidadLeerCompareByDescending : Comparator<Velocidad.Equipo> {
    /**
     * Arguments are swapped to sort descending: sums 15 and 10 put the 15 first.
     */
    override fun compare(a: Velocidad.Equipo, b: Velocidad.Equipo): Int =
        compareValues(b.rateBajada + b.rateSubida, a.rateBajada + a.rateSubida)
}
