package app.solvedor.pinzona.ui

/** Más rápidos primero (suma de bajada+subida). */
internal class OrdenVelocidadDesc : Comparator<EnVivo> {
    /**
     * Arguments are swapped (b before a) to get descending order; equal totals keep a tie.
     */
    override fun compare(a: EnVivo, b: EnVivo) = compareValues(b.bajaBps + b.subeBps, a.bajaBps + a.subeBps)
}
