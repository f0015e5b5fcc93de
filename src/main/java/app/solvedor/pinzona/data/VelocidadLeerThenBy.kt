/*
 * Wraps another comparator and breaks its ties with a case-insensitive titulo order.
 */
package app.solvedor.pinzona.data

import kotlin.comparisons.compareValues

class VelocidadLeerThenBy(private val thisThenBy: Comparator<Velocidad.Equipo>) : Comparator<Velocidad.Equipo> {
    /**
     * Only a zero result falls through, so "Beta" still sorts after "alpha".
     */
    override fun compare(a: Velocidad.Equipo, b: Velocidad.Equipo): Int = thisThenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a.titulo.lowercase(), b.titulo.lowercase())
}
