package app.solvedor.pinzona.data

import kotlinx.coroutines.delay

// Cierra las conexiones que llevan más de 3 minutos sin uso.
internal suspend fun cerrarQuietas() {
    // The loop ends once no sessions remain, checking every 30 seconds.
    while (Rt.sesiones.isNotEmpty()) {
        delay(30_000)
        val ahora = System.currentTimeMillis()
        Rt.sesiones.values.filter { ahora - it.usado > 180_000 }.forEach {
            // Close errors are ignored so the session is still removed.
            try { it.api.close() } catch (_: Throwable) {}
            Rt.sesiones.remove(it.clave)
        }
    }
}
