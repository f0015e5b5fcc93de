/*
 * Clears the alerts on the router over a single API connection and turns the outcome into a msj
 * entry tagged OK or MAL. It then drops the busy flag and rereads, so failures never escape this
 * function.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Alertas
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.AvisoRouter
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Apaga los avisos en el router, informa el resultado y vuelve a leer el estado.
internal suspend fun quitarAvisos(
    scope: CoroutineScope, msj: MutableState<Pair<String, Tipo>?>, trabajando: MutableState<Boolean>,
    estado: MutableState<Alertas.Estado?>, caida: MutableState<Boolean>, reinicio: MutableState<Boolean>,
    login: MutableState<Boolean>, ultimas: MutableState<List<Alertas.Alerta>?>,
    tel: MutableState<String>, wa: MutableState<Alertas.Whatsapp?>
) {
    // Any exception from opening the connection or from either removal becomes a MAL message built
    // by Rt.mensaje.
    msj.value = runCatching {
        withContext(Dispatchers.IO) {
            // The use block closes the connection even when a removal throws; if Alertas.quitar
            // fails, AvisoRouter's quitar is skipped.
            Rt.abrirApi(Rt.cfg!!).use { Alertas.quitar(it); AvisoRouter(it).quitar() }
        }
        "Avisos apagados en este router." to Tipo.OK
    }.getOrElse { Rt.mensaje(it) to Tipo.MAL }
    // Reached on both paths, after msj is set.
    trabajando.value = false
    // The reread refreshes estado and the other holders from the router's new state.
    leer(scope, msj, estado, caida, reinicio, login, ultimas, tel, wa)
}
