/*
 * Sends datos as a JSON POST to Alertas.api plus accion on the IO dispatcher. The X-PZ-Token
 * header is added only when Nube.tokenActual is non-empty, and the connection is disconnected when
 * the call ends.
 */
package app.solvedor.pinzona.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST JSON al servicio de alertas; devuelve el JSON de respuesta (`ok`). */
internal suspend fun llamarAlertas(accion: String, datos: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
    val c = URL(Alertas.api + accion).openConnection() as HttpURLConnection
    try {
        c.requestMethod = "POST"
        c.connectTimeout = 12000
        c.readTimeout = 20000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        val tk = Nube.tokenActual
        if (tk.isNotEmpty()) c.setRequestProperty("X-PZ-Token", tk)
        c.outputStream.use { it.write(datos.toString().toByteArray()) }
        // A status of 400 or above reads errorStream, so the server's error JSON is still parsed.
        // A missing stream yields empty text, which fails parsing.
        val txt = (if (c.responseCode >= 400) c.errorStream else c.inputStream)?.bufferedReader()?.readText().orEmpty()
        val j = runCatching { JSONObject(txt) }.getOrElse { throw Exception("El servidor no respondió bien.") }
        // For example, {"ok":false,"error":"x"} throws with message x, and a reply without ok also
        // throws.
        if (!j.optBoolean("ok")) throw Exception(j.optString("error", "Algo salió mal"))
        j
    } finally { c.disconnect() }
}
