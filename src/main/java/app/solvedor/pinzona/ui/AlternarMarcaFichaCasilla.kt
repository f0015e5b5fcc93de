/*
 * Puts a ficha's codigo into, or takes it out of, the marked-codes state according to the Boolean
 * passed to each call.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.FichaReal

internal class AlternarMarcaFichaCasilla(

    private val ficha: FichaReal,

    private val marcadasState: MutableState<Set<String>>,

) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {

        // Adding a code already present or removing an absent one leaves the set equal, so
        // repeating a call is harmless.
        marcadasState.value =

            if (it) marcadasState.value + ficha.codigo

            else marcadasState.value - ficha.codigo

    }

}
