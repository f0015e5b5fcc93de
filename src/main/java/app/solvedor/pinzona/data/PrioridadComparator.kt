package app.solvedor.pinzona.data

import kotlin.comparisons.compareValues

class PrioridadComparator<T> : Comparator<Any?> {
    /**
     * Plans not under "global" sort before those under it. Anything other than a Map, including
     * null, throws ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int {
        // Orden descendente: lo que no cuelga de "global" va primero
        val pa = (b as Map<*, *>)["parent"] == "global"
        val pb = (a as Map<*, *>)["parent"] == "global"
        return compareValues(if (pa) 0 else 1, if (pb) 0 else 1)
    }
}
