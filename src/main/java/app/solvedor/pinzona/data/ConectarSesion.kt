package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Hotspot
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Ejecuta f con la sesión en caché del router, bajo el candado de esa sesión,
 * y marca la sesión como usada antes y después.
 *
 * Si cae la conexión real (IOException) la retira de caché para reconectar
 * en la siguiente llamada.
 */
internal suspend fun <T> con(
    c: RouterConfig,
    f: (Hotspot, RouterOsApi) -> T,
): T = withContext(Dispatchers.IO) {
    val clave = Rt.claveSesion(c)
    // All calls for the same session key share this lock, so one connection is never used by two
    // callers at once.
    val lock = Rt.candado(clave)
    lock.withLock {
        val api = Rt.sesion(c)
        // Marked before the call too, so a long call does not leave the session looking idle.
        Rt.sesiones[clave]?.usado = System.currentTimeMillis()
        try {
            f(Hotspot(api), api).also {
                Rt.sesiones[clave]?.usado = System.currentTimeMillis()
            }
        } catch (e: IOException) {
            // Closing may fail on a broken socket; that failure is dropped so the original
            // IOException is the one rethrown.
            runCatching { api.close() }
            Rt.sesiones.remove(clave)
            throw e
        } catch (e: RouterOsError) {
            // Si el router cerró la conexión, se retira de caché para que la
            // siguiente llamada abra una sesión nueva.
            if (e.message?.contains("cerró la conexión") == true) {
                runCatching { api.close() }
                Rt.sesiones.remove(clave)
            }
            throw e
        }
    }
}
