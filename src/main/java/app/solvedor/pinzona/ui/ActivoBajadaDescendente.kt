/*
 * Comparator that orders Activo items by bajada, highest first.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.mikrotik.Activo

import kotlin.comparisons.compareValues

/** Más bajada primero. */
private class ActivoBajadaDescendente : Comparator<Activo> {
    /**
     * The swapped arguments reverse the order of compareValues.
     */
    override fun compare(a: Activo, b: Activo) = compareValues(b.bajada, a.bajada)
}
