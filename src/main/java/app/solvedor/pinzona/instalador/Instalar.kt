package app.solvedor.pinzona.instalador

import android.content.Context
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resultado de la prueba de internet. */
data class PruebaInternet(
    val pingMs: Int?,       // promedio del ping a 8.8.8.8 desde el router
    val perdidos: Int,
    val mbps: Double?,      // velocidad de descarga medida desde el celular
)

/**
 * Prueba la salida a internet: un ping a 8.8.8.8 desde el router por la API
 * y una descarga de hasta 8 s desde el celular. Los fallos de cada prueba se
 * absorben y dejan su dato en null.
 */
suspend fun probarInternet(
    ctx: Context, o: Opciones, usuario: String, clave: String,
): PruebaInternet = withContext(Dispatchers.IO) {
    // Amarra el proceso al Wi-Fi antes de hablar con el router.
    Red.amarrarAlWifi(ctx)

    var ping: Int? = null
    /**
     * Starts at 5, all lost, so if the router can't be reached or the ping fails, the result
     * reports every packet as lost.
     */
    var perdidos = 5
    runCatching {
        RouterOsApi.conectar(o.ipRouter, usuario, clave).use { api ->
            val filas = api.comando("/ping", mapOf("address" to "8.8.8.8", "count" to "5"))
            // Tiempos en ms; los de microsegundos cuentan como 0.
            val tiempos = filas.mapNotNull { f ->
                f["time"]?.let { t -> Regex("(\\d+)ms").find(t)?.groupValues?.get(1)?.toIntOrNull()
                    ?: if (t.contains("us")) 0 else null }
            }
            // Lines with no usable time count as lost: for example 3 valid times out of 5 give
            // perdidos = 2.
            perdidos = 5 - tiempos.size
            if (tiempos.isNotEmpty()) ping = tiempos.average().toInt()
        }
    }

    val mbps = runCatching {
        val host = "speed.cloudflare.com"
        val url = java.net.URL("https://$host/__down?bytes=25000000")
        // Por el Wi-Fi si está disponible; si no, por la red por defecto.
        val c = ((Red.wifi(ctx)?.openConnection(url)) ?: url.openConnection()) as java.net.HttpURLConnection
        c.connectTimeout = 8_000; c.readTimeout = 8_000; c.useCaches = false
        // The timer starts before the connection opens, so the time to connect lowers the speed
        // measured.
        val t0 = System.nanoTime(); var bytes = 0L
        c.inputStream.use { ins ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = ins.read(buf); if (n < 0) break
                bytes += n
                // The check runs only after each read, so a read that blocks can stretch the total
                // up to the 8 s readTimeout.
                if (System.nanoTime() - t0 > 8_000_000_000L) break   // corta a los 8 s
            }
        }
        c.disconnect()
        val seg = (System.nanoTime() - t0) / 1e9
        // Under 100 000 bytes the figure isn't reliable and gives null. Example: 25 000 000 bytes
        // in 4 s → 25e6·8/4/1e6 = 50 Mbps.
        if (bytes < 100_000 || seg <= 0.0) null else (bytes * 8 / seg / 1_000_000)
    }.getOrNull()

    PruebaInternet(ping, perdidos, mbps)
}
