/*
 * Adds or removes one ficha's codigo in the shared marked-codes state, choosing by the flag
 * captured at construction.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.FichaReal

internal class AlternarMarcaFicha(

    private val estaMarcada: Boolean,

    private val ficha: FichaReal,

    private val marcadasState: MutableState<Set<String>>,

) : () -> Unit {

    override fun invoke() {

        // The flag never changes, so every call goes the same way; a new set is assigned, so state
        // observers see the change.
        marcadasState.value =

            if (estaMarcada) marcadasState.value - ficha.codigo

            else marcadasState.value + ficha.codigo

    }

}
