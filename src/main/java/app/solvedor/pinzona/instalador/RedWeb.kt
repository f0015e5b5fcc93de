/*
 * Sends one HTTP request on the IO dispatcher and returns its status code and body text, or null
 * if opening, sending or reading the status throws. A form map turns it into a URL-encoded POST.
 */
package app.solvedor.pinzona.instalador

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Petición HTTP/HTTPS mínima con [HttpURLConnection], sin seguir redirecciones.
 * null si falla (timeout, sin red...).
 */
internal suspend fun redWeb(url: String, tiempoMs: Int, post: Map<String, String>? = null): Red.Respuesta? =
    withContext(Dispatchers.IO) {
        runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            // Redirects are not followed, so a 3xx status is returned as is.
            c.instanceFollowRedirects = false
            c.connectTimeout = tiempoMs
            c.readTimeout = tiempoMs
            c.useCaches = false
            if (post != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Only values are URL-encoded and keys go in unchanged, so {"a":"x y"} sends
                // a=x+y.
                c.outputStream.use { out -> out.write(post.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray()) }
            }
            val codigo = c.responseCode
            // A status of 400 or above reads the error stream. The body is capped at 200,000
            // characters, and a missing or failed body becomes empty text.
            val texto = runCatching {
                (if (codigo >= 400) c.errorStream else c.inputStream)?.bufferedReader()
                    ?.use { it.readText().take(200_000) }
            }.getOrNull().orEmpty()
            c.disconnect()
            Red.Respuesta(codigo, texto)
        }.getOrNull()
    }
