/*
 * Posts a JSON body to Traspasos.base plus the action, and returns the parsed reply only when its
 * ok field is true; network, parse and server errors all surface as Traspasos.Falla with a user
 * message.
 */
package app.solvedor.pinzona.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun traspasosLlamar(accion: String, datos: JSONObject): JSONObject {
    val c = (URL(Traspasos.base + accion).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; connectTimeout = 12000; readTimeout = 25000
        doOutput = true; setRequestProperty("Content-Type", "application/json")
        Nube.tokenActual.takeIf { it.isNotEmpty() }?.let { setRequestProperty("X-PZ-Token", it) }
    }
    try {
        val txt = try {
            c.outputStream.use { it.write(datos.toString().toByteArray()) }
            // At status 400 or above it reads errorStream, so the server's error JSON still
            // reaches the ok check.
            val sigue = if (c.responseCode >= 400) c.errorStream else c.inputStream
            sigue?.bufferedReader()?.readText().orEmpty()
        } catch (e: Throwable) { throw Traspasos.Falla(tr("Sin conexión con PinZona. Revisa tu internet.")) }
        val j = try { JSONObject(txt) } catch (e: Throwable) { throw Traspasos.Falla(tr("El servidor no respondió bien. Revisa el internet.")) }
        if (!j.optBoolean("ok")) throw Traspasos.Falla(j.optString("error", tr("Algo salió mal")))
        return j
    } finally { c.disconnect() }
}
