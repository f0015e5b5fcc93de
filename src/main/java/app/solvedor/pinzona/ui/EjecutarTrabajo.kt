package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

/** Corre el trabajo: si sale bien pone su texto en verde; si sale mal lo pinta en rojo con el aviso
 *  (o con el texto por defecto si no trae). Al final deja de estar trabajando. */
suspend fun ejecutarTrabajo(
    msj: MutableState<Pair<String, Tipo>?>, trabajando: MutableState<String?>,
    textoError: String, trabajo: suspend () -> String,
) {
    // Catching Throwable also turns coroutine cancellation into a red message; the finally clears
    // the busy flag whether the job succeeds, fails or is cancelled.
    try { msj.value = trabajo() to Tipo.OK }
    catch (e: Throwable) { msj.value = (e.message ?: textoError) to Tipo.MAL }
    finally { trabajando.value = null }
}
