/*
 * Wraps another comparator and breaks its ties by putting entries with a non-null cola first.
 */
package app.solvedor.pinzona.data

import kotlin.comparisons.compareValues

class VelocidadLeerThenByDescending(private val thisThenByDescending: Comparator<Velocidad.Equipo>) : Comparator<Velocidad.Equipo> {
    /**
     * Swapping a and b makes true (has cola) sort before false.
     */
    override fun compare(a: Velocidad.Equipo, b: Velocidad.Equipo): Int = thisThenByDescending.compare(a, b).takeIf { it != 0 } ?: compareValues(b.cola != null, a.cola != null)
}
