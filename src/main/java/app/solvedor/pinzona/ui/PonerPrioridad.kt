/*
 * Passes the typed download and upload values to Prioridad.poner inside ejecutarConApi, then sets
 * msj to a success text tagged Tipo.OK or to the error message tagged Tipo.MAL. After either
 * outcome it clears ocupado and calls leer with activa and uso.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Prioridad

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

internal suspend fun ponerPrioridad(
    scope: CoroutineScope,
    bajada: MutableState<String>,
    subida: MutableState<String>,
    msj: MutableState<Pair<String, Tipo>?>,
    ocupado: MutableState<Boolean>,
    activa: MutableState<Boolean>,
    uso: MutableState<Map<Prioridad.Nivel, Long>>,
) {
    try {
        // Empty or non-numeric text counts as 0, so Prioridad.poner gives its own message for it.
        ejecutarConApi { Prioridad.poner(it, bajada.value.toIntOrNull() ?: 0, subida.value.toIntOrNull() ?: 0) }
        msj.value = "Listo: llamadas, juegos y banco van primero." to Tipo.OK
    } catch (e: Throwable) {
        msj.value = (e.message ?: "No se pudo") to Tipo.MAL
    }
    // This runs after both the success branch and the catch branch, so ocupado is cleared even
    // when poner throws.
    ocupado.value = false; leer(scope, activa, uso)
}
