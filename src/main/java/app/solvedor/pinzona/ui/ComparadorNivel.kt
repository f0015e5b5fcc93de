package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Diagnostico

/** Comparador para ordenar los chequeos por nivel:
 *  MAL, AVISO, BIEN y por último INFO. */
internal class ComparadorNivel : Comparator<Diagnostico.Chequeo> {
    /**
     * Ranks are MAL 0, AVISO 1, BIEN 2, INFO 3. Equal levels give 0, so a stable sort keeps their
     * original order.
     */
    override fun compare(
        a: Diagnostico.Chequeo,
        b: Diagnostico.Chequeo
    ): Int = compareValues(
        when (a.nivel) {
            // The when is exhaustive, so adding a Nivel value forces a rank here.
            Diagnostico.Nivel.MAL -> 0; Diagnostico.Nivel.AVISO -> 1
            Diagnostico.Nivel.INFO -> 3; Diagnostico.Nivel.BIEN -> 2
        },
        when (b.nivel) {
            Diagnostico.Nivel.MAL -> 0; Diagnostico.Nivel.AVISO -> 1
            Diagnostico.Nivel.INFO -> 3; Diagnostico.Nivel.BIEN -> 2
        }
    )
}
