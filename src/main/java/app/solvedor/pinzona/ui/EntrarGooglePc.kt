/*
 * Obtains a Google id_token through the system browser, using a one-shot HTTP server on the
 * loopback address. idToken makes a random state value and starts the server on a port chosen by
 * the OS. It opens the web page with that port and state, then waits up to three minutes for the
 * /listo handler to complete a shared deferred. The finally block stops the server whether the
 * wait succeeds, times out or throws.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Sistema
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom

/**
 * Login con Google en una página web: el navegador devuelve el token a PinZona
 * por un pequeño servidor local (loopback).
 */
object EntrarGooglePc {
    /** Interruptor del login por navegador. */
    const val ACTIVO = false
    private const val PAGINA = "https://pinzona.example/entrar-google/"

    /** Abre el navegador y espera el id_token (null si el usuario no lo hizo a tiempo). */
    suspend fun idToken(): String? = withContext(Dispatchers.IO) {
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Each of the 16 random bytes becomes two lowercase hex digits, giving a 32-character
        // string; for example, byte 0x0a gives "0a".
        val estado = bytes.joinToString("") { "%02x".format(it) }
        val token = CompletableDeferred<String?>()
        // Port 0 lets the OS pick a free port, and backlog 0 uses the system default.
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The raw query is split on '&' and on the first '='; pairs without '=' are dropped, and a
        // repeated key keeps its last value.
        srv.createContext("/listo") { x ->
            val p = (x.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
                .filter { it.size == 2 }.associate { it[0] to URLDecoder.decode(it[1], "UTF-8") }
            // A request counts only if it echoes this call's state and carries a non-blank t, so
            // requests not carrying this state are answered with 400.
            val ok = p["estado"] == estado && !p["t"].isNullOrBlank()
            val msg = if (ok) "<h2 style='font-family:sans-serif'>¡Listo! Ya puedes volver a PinZona.</h2>" +
                "<p style='font-family:sans-serif'>Puedes cerrar esta pestaña.</p>"
            else "<h2 style='font-family:sans-serif'>Este enlace no es válido. Vuelve a PinZona y prueba otra vez.</h2>"
            val b = msg.toByteArray(Charsets.UTF_8)
            x.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            x.sendResponseHeaders(if (ok) 200 else 400, b.size.toLong())
            x.responseBody.use { it.write(b) }
            // This runs after the page is sent; a second valid hit changes nothing, because the
            // deferred can be completed only once.
            if (ok) token.complete(p["t"]!!)
        }
        srv.start()
        try {
            val url = "$PAGINA?puerto=${srv.address.port}&estado=$estado"
            // If the browser cannot be opened, the exception propagates, but finally still stops
            // the server.
            if (!Sistema.abrirWeb(url)) throw Exception("No se pudo abrir el navegador.")
            // 180,000 ms is three minutes; on timeout this yields null, which becomes idToken's
            // result.
            withTimeoutOrNull(180_000) { token.await() }
        } finally { srv.stop(0) }
    }
}
