/*
 * Runs speed-screen actions against the router. ejecutarEnApi connects either directly or through
 * RemoteAccess, depending on the active access mode, then applies a function and closes the
 * connection in a finally block. The remove helpers pass Velocidad removals to hacer and turn each
 * result into a message.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.RemoteAccess
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Velocidad
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun ejecutarEnApi(f: (RouterOsApi) -> String): String {
    // Both relay and zerotier modes open the API through RemoteAccess instead of connecting
    // directly.
    val reenviar = activeAccess.value?.mode == "relay" || activeAccess.value?.mode == "zerotier"
    try {
        val api = if (reenviar) RemoteAccess.abrirApi(relayApi) else conectarse()
        return try { f(api) } finally { api.cerrar() }
    } catch (ex: Throwable) {
        // Only a direct attempt can fall back. If derivaMasterAlReenviar accepts the error,
        // relayApi is cleared and the call runs once more through RemoteAccess. Otherwise the
        // error is rethrown.
        if (!reenviar && RemoteAccess.derivaMasterAlReenviar(ex)) {
            relayApi = null
            val api = RemoteAccess.abrirApi(relayApi)
            return try { f(api) } finally { api.cerrar() }
        }
        throw ex
    }
}

private fun setQuitarGrupo(quitarGrupo: MutableState<Velocidad.Grupo?>, valor: Velocidad.Grupo?) { quitarGrupo.value = valor }

private fun quitarLimite(
    equipo: Velocidad.Equipo, scope: CoroutineScope,
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado>,
) {
    hacer(scope, trabajando, msj, e, gasta = false) { api ->
        val n = Velocidad.quitarLimite(api, equipo.mac, equipo.ip)
        // A count of zero means the device had no limit of its own, so no removal is reported.
        if (n == 0) "No tenía un límite propio ahora mismo."
        else "Listo: quité su límite (quedó sin cola el equipo)."
    }
}

private fun quitarGrupoConfirmado(
    quitarGrupo: MutableState<Velocidad.Grupo?>, grupo: Velocidad.Grupo, scope: CoroutineScope,
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado>,
) {
    // The pending group is cleared before the removal starts, whether or not the removal later
    // succeeds.
    setQuitarGrupo(quitarGrupo, null)
    hacer(scope, trabajando, msj, e, gasta = false) { api ->
        Velocidad.quitarGrupo(api, grupo.cola)
        "Listo: grupo \u00ab${grupo.nombre}\u00bb quitado."
    }
}
