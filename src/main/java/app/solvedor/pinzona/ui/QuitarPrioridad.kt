/*
 * Removes the priority through Prioridad.quitar inside ejecutarConApi. It reports the result in
 * msj as Tipo.OK, or as Tipo.MAL with the exception message, falling back to a fixed text when
 * that message is null.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Prioridad

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

internal suspend fun quitarPrioridad(
    scope: CoroutineScope,
    msj: MutableState<Pair<String, Tipo>?>,
    ocupado: MutableState<Boolean>,
    activa: MutableState<Boolean>,
    uso: MutableState<Map<Prioridad.Nivel, Long>>,
) {
    try {
        ejecutarConApi { Prioridad.quitar(it) }
        msj.value = "Se quitó la prioridad." to Tipo.OK
    } catch (e: Throwable) {
        msj.value = (e.message ?: "No se pudo") to Tipo.MAL
    }
    // This runs after either outcome, so a failed removal still clears ocupado before leer is
    // called.
    ocupado.value = false; leer(scope, activa, uso)
}
