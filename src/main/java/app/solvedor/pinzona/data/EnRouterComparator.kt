package app.solvedor.pinzona.data

import kotlin.comparisons.compareValues

/** Por nombre, de mayor a menor. */
class EnRouterComparator : Comparator<Respaldos.Archivo> {
    /**
     * Arguments are swapped for descending order; plain string order, so names with a sortable
     * date put the newest first.
     */
    override fun compare(a: Respaldos.Archivo, b: Respaldos.Archivo) = compareValues(b.nombre, a.nombre)
}
