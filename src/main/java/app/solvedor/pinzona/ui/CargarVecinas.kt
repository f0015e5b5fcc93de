/*
 * Replaces the vecinas state with Red.vecinas(Sistema.ctx); if that throws, the state keeps its
 * old value.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.instalador.Red
import app.solvedor.pinzona.instalador.Vecina

suspend fun cargarVecinas(vecinas: MutableState<List<Vecina>?>) {
    vecinas.value = Red.vecinas(Sistema.ctx)
}
