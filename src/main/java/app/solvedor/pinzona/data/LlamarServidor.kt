/*
 * Sends `datos` as a UTF-8 JSON POST to the action appended to `Master.base`, on the IO
 * dispatcher. It attaches the current token header when one is set. It returns the parsed reply
 * only when its "ok" flag is true; an unparsable body or a false "ok" becomes `SinMaster` with a
 * message.
 */
package app.solvedor.pinzona.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Llama directo al servidor: manda `datos` como JSON por POST a la acción y
 * devuelve la respuesta si trae "ok"; si no, lanza SinMaster con el error.
 */
internal suspend fun llamarServidor(accion: String, datos: JSONObject = JSONObject()): JSONObject =
    withContext(Dispatchers.IO) {
        val c = URL(Master.base + accion).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 12_000
            c.readTimeout = 20_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            Nube.tokenActual.takeIf { it.isNotEmpty() }?.let { c.setRequestProperty("X-PZ-Token", it) }
            c.outputStream.use { it.write(datos.toString().toByteArray(Charsets.UTF_8)) }
            // Statuses of 400 and up are read from errorStream, because inputStream throws for
            // them; that way the server's JSON error still reaches the "ok" check.
            val cuerpo = (if (c.responseCode >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            val json = runCatching { JSONObject(cuerpo) }
                .getOrElse { throw Master.SinMaster("El servidor no respondió bien.") }
            if (!json.optBoolean("ok")) {
                throw Master.SinMaster(json.optString("error", "Algo salió mal"))
            }
            json
        } finally {
            // Runs after success and after any throw, so the connection is always released.
            c.disconnect()
        }
    }
