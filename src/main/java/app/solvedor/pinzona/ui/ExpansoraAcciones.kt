package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Expansora
import kotlinx.coroutines.CoroutineScope

// Assigns the suggestion to the current expansora mark, then reloads the port state.
suspend fun marcarExpansora(
    sug: String,
    marca: MutableState<String>,
    msj: MutableState<Pair<String, Tipo>?>,
    scope: CoroutineScope,
    puertos: MutableState<List<String>>,
    estado: MutableState<List<Expansora.Puerto>>,
    elegido: MutableState<String?>,
) {
    // Any exception from the router call, including a null message, is turned into a MAL message
    // instead of propagating.
    runCatching {
        // The brand sent is marca.value at the moment the call runs.
        ejecutarConApi { api -> Expansora.marcar(api, sug, marca.value) }
    }.onSuccess {
        // The message is built after the call succeeds, so it reads the mark's current value at
        // that moment.
        msj.value = "$sug queda para la expansora ${marca.value}." to Tipo.OK
        // leerExpansora launches its own coroutine, so this function returns before the port list
        // is reloaded.
        leerExpansora(scope, puertos, estado, elegido, marca, msj)
    }.onFailure { msj.value = (it.message ?: "No se pudo") to Tipo.MAL }
}

// Removes the expansora mark; the state is reloaded whether or not it succeeded.
suspend fun quitarExpansora(
    scope: CoroutineScope,
    puertos: MutableState<List<String>>,
    estado: MutableState<List<Expansora.Puerto>>,
    elegido: MutableState<String?>,
    marca: MutableState<String>,
    msj: MutableState<Pair<String, Tipo>?>,
) {
    // The failure is discarded on purpose, so no error message is shown here.
    runCatching {
        // A failed removal leaves msj as it was. The reload below only replaces the message if
        // reading fails.
        ejecutarConApi { api -> Expansora.quitar(api) }
    }
    // Reloading always runs, even after a failed removal.
    leerExpansora(scope, puertos, estado, elegido, marca, msj)
}
