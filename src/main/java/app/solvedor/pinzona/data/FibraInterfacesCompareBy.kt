package app.solvedor.pinzona.data

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Ascendente por problema: las interfaces sin problema primero, las que tienen problema al final. */
class FibraInterfacesCompareBy : Comparator<Fibra.Interfaz> {
    /**
     * Boolean compare puts false before true, so an interface with a null problema sorts ahead of
     * one with any problema.
     */
    override fun compare(a: Fibra.Interfaz, b: Fibra.Interfaz): Int = compareValues(a.problema != null, b.problema != null)
}
