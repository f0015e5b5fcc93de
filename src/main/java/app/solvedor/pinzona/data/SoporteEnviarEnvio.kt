/*
 * Sends a support message to the server as a hand-built multipart POST on the IO dispatcher, with
 * an optional call flag and an optional attached file. It returns the id the server reports.
 * Server and parsing errors reach the caller as NubeError with readable text. Cancellation passes
 * through unchanged, and any other failure is logged and reported as a network problem.
 */
package app.solvedor.pinzona.data

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import org.json.JSONObject

suspend fun enviarSoporte(archivo: File?, texto: String, llamada: Boolean, mime: String?): Int =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Each part opens with "--" plus this boundary, and the body closes with the same boundary
        // followed by "--".
        val limite = "----PZ${System.currentTimeMillis()}"
        val c = URL("https://servidor.example/api/?a=soporte_enviar").openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 180000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite")
                setRequestProperty("X-PZ-Token", Nube.tokenActual)
                Nube.tienda(this)
                // Streaming in chunks sends the file as it is read, so HttpURLConnection does not
                // buffer the whole body to compute its length.
                if (archivo != null) setChunkedStreamingMode(64 * 1024)
            }
            // Cuerpo multipart/form-data escrito a mano
            c.outputStream.buffered().use { o ->
                fun campo(n: String, v: String) {
                    o.write("--$limite\r\nContent-Disposition: form-data; name=\"$n\"\r\n\r\n$v\r\n".toByteArray(Charsets.UTF_8))
                }
                campo("texto", texto)
                if (llamada) campo("llamada", "1")
                if (archivo != null) {
                    o.write("--$limite\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\"${archivo.name}\"\r\nContent-Type: ${mime ?: "application/octet-stream"}\r\n\r\n".toByteArray(Charsets.UTF_8))
                    archivo.inputStream().use { it.copyTo(o) }
                    o.write("\r\n".toByteArray(Charsets.UTF_8))
                }
                o.write("--$limite--\r\n".toByteArray(Charsets.UTF_8))
            }
            // For status 400 or higher the error stream is read, so the server's JSON error
            // message can still be shown. A null stream gives empty text, which then fails JSON
            // parsing.
            val txt = (if (c.responseCode >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
            val j = runCatching { JSONObject(txt) }.getOrElse {
                throw NubeError(tr("El servidor no respondió bien. Intenta otra vez."))
            }
            if (j.optBoolean("ok")) j.optInt("id")
            else throw NubeError(j.optString("error", tr("No se pudo enviar")))
        } catch (e: NubeError) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Cualquier otro fallo se registra y se muestra como fallo de red
            Registro.error(tr("Soporte enviar"), e)
            throw NubeError(tr("No se pudo enviar. Revisa tu internet."))
        } finally {
            // The connection is released on every path: success, error and cancellation.
            c.disconnect()
        }
    }
