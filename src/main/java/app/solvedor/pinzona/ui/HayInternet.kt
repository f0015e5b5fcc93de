package app.solvedor.pinzona.ui

import java.net.HttpURLConnection
import java.net.URL

/** ¿Hay salida a Internet? Un código de 200 a 499 = hay ruta; error u otro código = no hay. */
suspend fun hayInternet(): Boolean = runCatching {
    val con = URL("https://1.1.1.1").openConnection() as HttpURLConnection
    // Each timeout is 6000 ms, so the check can take about 12 s in the worst case.
    con.connectTimeout = 6000
    con.readTimeout = 6000
    // A 4xx still proves a route. Any exception becomes false.
    con.responseCode in 200..499
}.getOrDefault(false)
