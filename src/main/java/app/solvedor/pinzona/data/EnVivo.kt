/*
 * Polls the router every 3 s over one API connection while the coroutine is active, turning
 * hotspot byte counters into per-user rates. It publishes totals, the connected list and history
 * to Rt on the main thread. Demo mode or a missing config skip polling, and any failure ends it
 * silently.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Hotspot
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Tráfico en vivo (bajada/subida) y conectados, cada 3 s. La velocidad de cada
// conectado sale de la diferencia de su cuenta de bytes entre dos lecturas.
internal suspend fun CoroutineScope.enVivo() {
    if (Rt.demoVivo) { Rt.simularVivo(); return }
    val c = Rt.cfg ?: return
    // Cualquier fallo se ignora.
    runCatching {
        Rt.abrirApi(c).use { api: RouterOsApi ->
            val h = Hotspot(api)
            Rt.nombres = h.nombresEquipos()
            // Seeds the baseline from the last published list, so the first round can already show
            // rates.
            var antes = Rt.activos.associateBy { it.usuario }
            var tAntes = System.currentTimeMillis()
            var vueltas = 0
            while (currentCoroutineContext().isActive) {
                val t = h.trafico()
                val ahora = System.currentTimeMillis()
                // Rates are bits per second: bytes going from 1,000,000 to 1,375,000 over 3 s give
                // 375,000*8/3 = 1,000,000; the 0.5 s floor avoids dividing by near zero.
                val seg = ((ahora - tAntes) / 1000.0).coerceAtLeast(0.5)
                // A new user, or one whose counter dropped, gets rate 0.
                val lista = h.activos().map { a ->
                    val p = antes[a.usuario]
                    a.copy(
                        nombre = Rt.nombres[a.mac.uppercase()].orEmpty(),
                        bajada = if (p != null && a.bytesOut >= p.bytesOut) ((a.bytesOut - p.bytesOut) * 8 / seg).toLong() else 0L,
                        subida = if (p != null && a.bytesIn >= p.bytesIn) ((a.bytesIn - p.bytesIn) * 8 / seg).toLong() else 0L,
                    )
                }
                antes = lista.associateBy { it.usuario }
                tAntes = ahora
                withContext(Dispatchers.Main) {
                    Rt.activos = lista
                    t?.let { (b, s) ->
                        Rt.vivoBajada = b; Rt.vivoSubida = s
                        // Keeps the last 30 samples, about 90 s.
                        Rt.vivoHistoria = (Rt.vivoHistoria + (b to s)).takeLast(30)
                    }
                }
                vueltas += 1
                // Device names refresh every 20 rounds, roughly once a minute.
                if (vueltas % 20 == 0) Rt.nombres = h.nombresEquipos()
                delay(3000)
            }
        }
    }   // el use{} cierra el canal en todo caso
}
