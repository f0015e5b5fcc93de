/*
 * Measures speed in two stages, with progress text sent through avance before each. The timed
 * download from this PC gives mbps, then the router's API runs pings that fill ping, loss and
 * antena. Each stage sits in runCatching, so a failure leaves its values null instead of aborting
 * the other.
 */
package app.solvedor.pinzona.data

/** Velocidad en dos partes: la bajada se mide DESDE ESTA PC con el servidor
 *  de Cloudflare, y la respuesta del internet y de la antena con ping desde
 *  el router ([Extras.Velocidad]).
 */
suspend fun velocidadCuerpo(avance: (String) -> Unit): Extras.Velocidad {
    avance("Midiendo la bajada desde esta PC…")
    val mbps = runCatching {
        val cx = java.net.URL(
            "https://speed.cloudflare.com/__down?bytes=25000000"
        )
            .openConnection() as java.net.HttpURLConnection
        cx.connectTimeout = 10_000
        cx.readTimeout = 20_000
        val t0 = System.nanoTime()
        var bytes = 0L
        cx.inputStream.use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                bytes += n
                // Caps the download at 15 seconds even if not all bytes have arrived.
                if ((System.nanoTime() - t0) > 15_000_000_000L) break
            }
        }
        // Bits over elapsed seconds, in megabits: 25,000,000 bytes in 10 s gives 200,000,000 / 10
        // / 1e6 = 20 Mbps.
        bytes * 8.0 / ((System.nanoTime() - t0) / 1e9) / 1e6
    }.getOrNull()
    avance("Midiendo la respuesta del internet desde el router…")
    var ping: String? = null
    var antena: String? = null
    var loss: Int? = null
    runCatching {
        // With no active router, the !! throws and the outer runCatching keeps all three results
        // null.
        Rt.abrirApi(Rt.cfg!!).use { api ->
            val r = api.comando(
                "/ping", mapOf("address" to "8.8.8.8", "count" to "10")
            )
            ping = r.lastOrNull()?.get("avg-rtt")
            loss = r.lastOrNull()?.get("packet-loss")?.toIntOrNull()
            val ant = api.comando(
                "/ping", mapOf("address" to "192.168.100.1", "count" to "3")
            ).lastOrNull()
            // antena is set only when at least one reply came back; otherwise it stays null.
            if ((ant?.get("received")?.toIntOrNull() ?: 0) > 0) antena =
                ant?.get("avg-rtt")
        }
    }
    return Extras.Velocidad(mbps, ping, antena, loss)
}
