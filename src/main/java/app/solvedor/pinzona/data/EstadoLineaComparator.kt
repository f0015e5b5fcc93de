/*
 * Orders Balanceo.EstadoLinea values ascending by n, using compareValues.
 */
package app.solvedor.pinzona.data

class EstadoLineaComparator : Comparator<Balanceo.EstadoLinea> {
    override fun compare(a: Balanceo.EstadoLinea, b: Balanceo.EstadoLinea): Int {
        return compareValues(a.n, b.n)
    }
}
