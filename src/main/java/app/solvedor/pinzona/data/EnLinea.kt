package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Remoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// El router cuenta como en línea si ya hay una sesión abierta con él, si responde
// directo o si su túnel en la nube tuvo contacto en los últimos 180 s.
// Las dos comprobaciones corren en paralelo y un fallo del lado remoto cuenta como "no".
suspend fun CoroutineScope.enLinea(config: RouterConfig): Boolean {
    // An open session keyed "id|..." proves the router is reachable, so no network check runs.
    if (Rt.sesiones.keys.any { it.startsWith("${config.id}|") }) return true
    val directo = async { enLineaDirecto(config) }
    val remoto = if (config.tunel.isNotBlank() && Nube.conSesion) {
        // A tunnel last seen more than 180 s ago, a negative value or any thrown error all count
        // as offline.
        async { runCatching { Remoto.ultimoContacto(Nube.tokenActual, config.tunel) in 0..180 }.getOrDefault(false) }
    } else null
    return directo.await() || (remoto?.await() ?: false)
}
