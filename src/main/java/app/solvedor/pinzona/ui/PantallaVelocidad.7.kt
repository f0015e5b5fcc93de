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

private fun setTrabajando(trabajando: MutableState<Boolean>, valor: Boolean) { trabajando.value = valor }
private fun setMsj(msj: MutableState<Pair<String, Tipo>?>, valor: Pair<String, Tipo>?) { msj.value = valor }

private suspend fun ejecutarEnApi(f: (RouterOsApi) -> String): String {
    // Relay and ZeroTier modes always go through the relay; every other mode tries a direct
    // connection first.
    val reenviar = activeAccess.value?.mode == "relay" || activeAccess.value?.mode == "zerotier"
    try {
        val api = if (reenviar) RemoteAccess.abrirApi(relayApi) else conectarse()
        // The connection is closed whether f returns or throws.
        return try { f(api) } finally { api.cerrar() }
    } catch (ex: Throwable) {
        // Only a failed direct attempt may fall back to the relay. An exception thrown by f itself
        // also lands here, so f can run a second time over the relay.
        if (!reenviar && RemoteAccess.derivaMasterAlReenviar(ex)) {
            relayApi = null
            val api = RemoteAccess.abrirApi(relayApi)
            return try { f(api) } finally { api.cerrar() }
        }
        throw ex
    }
}

private fun setEditar(editar: MutableState<Velocidad.Equipo?>, valor: Velocidad.Equipo?) { editar.value = valor }
private fun setQuitarGrupo(quitarGrupo: MutableState<Velocidad.Grupo?>, valor: Velocidad.Grupo?) { quitarGrupo.value = valor }

/**
 * Runs [f] against the router on the IO dispatcher, optionally spending a "velocidad" credit first,
 * then shows the result (or the error) and reloads the state.
 */
private fun hacer(
    scope: CoroutineScope,
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado>,
    gasta: Boolean,
    f: (RouterOsApi) -> String,
) {
    setTrabajando(trabajando, true)
    setMsj(msj, null)
    scope.launch {
        val resultado = runCatching {
            // The credit is charged before the router is touched, so if charging throws, f never
            // runs and the error is shown instead.
            if (gasta) Master.gastar("velocidad")
            withContext(Dispatchers.IO) { ejecutarEnApi(f) } to Tipo.OK
        }.getOrElse { ex ->
            if (ex is Master.SinMaster) (ex.message ?: "") to Tipo.MAL
            else Rt.mensaje(ex).ifBlank { ex.message ?: "" } to Tipo.MAL
        }
        // The message is set and the busy flag cleared before reloading, so the result is visible
        // while the state refreshes.
        setMsj(msj, resultado)
        setTrabajando(trabajando, false)
        leerYa(e, msj)
    }
}

private fun quitarLimite(
    equipo: Velocidad.Equipo, scope: CoroutineScope,
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado>,
) {
    hacer(scope, trabajando, msj, e, gasta = false) { api ->
        val n = Velocidad.quitarLimite(api, equipo.mac, equipo.ip)
        // Zero means nothing was removed because the device had no limit of its own.
        if (n == 0) "No tenía un límite propio ahora mismo."
        else "Listo: quité su límite (quedó sin cola el equipo)."
    }
}

private fun aplicarLimite(
    editar: MutableState<Velocidad.Equipo?>, equipo: Velocidad.Equipo, scope: CoroutineScope,
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado>,
    nombre: String, baj: Double, sub: Double, grupo: String?,
) {
    // The edit dialog closes before the work starts, so it cannot be submitted twice while the
    // call is running.
    setEditar(editar, null)
    hacer(scope, trabajando, msj, e, gasta = true) { api ->
        Velocidad.limitar(api, equipo.mac, equipo.ip, nombre, baj, sub, grupo)
    }
}

private fun quitarGrupoConfirmado(
    quitarGrupo: MutableState<Velocidad.Grupo?>, grupo: Velocidad.Grupo, scope: CoroutineScope,
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado>,
) {
    // The confirmation is cleared first for the same reason as closing the edit dialog.
    setQuitarGrupo(quitarGrupo, null)
    hacer(scope, trabajando, msj, e, gasta = false) { api ->
        Velocidad.quitarGrupo(api, grupo.cola)
        "Listo: grupo \u00ab${grupo.nombre}\u00bb quitado."
    }
}
