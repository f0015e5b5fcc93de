/*
 * Comparator that sorts FichaReal items by creada, largest first.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.FichaReal

import kotlin.comparisons.compareValues

/** Más nuevo primero. */
internal class FichaCreadaDescendente : Comparator<FichaReal> {
    /**
     * Passing b first reverses compareValues, so a null creada sorts last.
     */
    override fun compare(a: FichaReal, b: FichaReal) = compareValues(b.creada, a.creada)
}
