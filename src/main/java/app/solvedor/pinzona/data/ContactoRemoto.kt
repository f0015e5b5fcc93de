package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Remoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Último contacto del repetidor contra el servidor.
 *  Refresca también el error remoto (null con éxito). Sin túnel o sin sesión
 *  en la nube devuelve null. */
internal suspend fun contactoRemoto(): Int? = withContext(Dispatchers.IO) {
    val c = Rt.cfg ?: return@withContext null
    // A blank tunnel means a direct line, so there is no remote contact to ask about.
    if (c.tunel.isBlank() || !Nube.conSesion) return@withContext null
    try {
        val ts = Remoto.ultimoContacto(Nube.tokenActual, c.tunel)
        // Cleared only after a successful reply, so a stale error does not linger.
        Rt.errorRemoto = null
        ts
    } catch (e: Exception) {
        // Se anota el motivo del fallo y no se devuelve valor.
        Rt.errorRemoto = e.message ?: tr("No se pudo conectar con el servidor de PinZona.")
        null
    }
}
