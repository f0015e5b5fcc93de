package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Remoto
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deja el repetidor como línea directa de una sola vez:
 *   1. abre un acceso local aparte y con él limpia el router;
 *   2. si hay túnel, pide al servidor quitarlo (un fallo se ignora);
 *   3. guarda la config sin túnel y la sube al router.
 *
 *  Sin config no hace nada. */
internal suspend fun desactivarRemoto() {
    withContext(Dispatchers.IO) {
        val c = Rt.cfg ?: return@withContext
        // Limpiar el router: siempre, aunque no haya repetidor.
        RouterOsApi.conectar(c.host, c.usuario, c.clave, c.puerto)
            .use { api -> Remoto.quitarDelRouter(api) }
        if (c.tunel.isNotBlank()) {
            runCatching { Remoto.quitar(Nube.tokenActual, c.tunel) }
        }
        // Soltada la referencia la línea local queda como directa normal.
        withContext(Dispatchers.Main) { guardarSinTunel(c) }
        // Upload failure is ignored; the local config is already saved without a tunnel.
        runCatching { Rt.subirRouter(c.copy(tunel = "")) }
    }
}
