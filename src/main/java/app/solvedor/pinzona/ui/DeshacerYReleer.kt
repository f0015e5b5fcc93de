/*
 * Runs deshacerBalanceo on the IO dispatcher. Success clears listo and pasos and posts an OK
 * message; failure posts the exception message. Either way it clears ocupado, waits 1.5 s, then
 * calls releer.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Deshace el balanceo y vuelve a leer el router. */
suspend fun deshacerYReleer(b: Bal, releer: () -> Unit, msj: MutableState<Pair<String, Tipo>?>) {
    runCatching { withContext(Dispatchers.IO) { deshacerBalanceo(b) } }
        .onSuccess {
            b.listo = false
            b.pasos.clear()
            msj.value = "Listo: el router quedó como estaba." to Tipo.OK
        }
        .onFailure { ex -> msj.value = (ex.message ?: "No se pudo") to Tipo.MAL }
    b.ocupado = false
    delay(1500)
    releer()
}
