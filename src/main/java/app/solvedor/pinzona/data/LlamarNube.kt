/*
 * Sends a JSON POST for the given action to the remote API and returns the parsed reply only when
 * its "ok" flag is true. Nube.tienda can adjust the connection before the body is written.
 * Server-reported failures become NubeError and are logged as notes. Other exceptions are logged
 * as errors and wrapped in a NubeError with a connection message. Coroutine cancellation passes
 * through unchanged.
 */
package app.solvedor.pinzona.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Llama al endpoint con la acción, el token de sesión y el cuerpo JSON. */
@Throws(NubeError::class)
suspend fun llamarNube(accion: String, tokenUsar: String, datos: JSONObject): JSONObject {
    val c = URL("https://api.example/api/?a=$accion").openConnection() as HttpURLConnection
    try {
        c.requestMethod = "POST"
        c.connectTimeout = 12000
        c.readTimeout = 20000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        if (tokenUsar.isNotEmpty()) c.setRequestProperty("X-PZ-Token", tokenUsar)
        Nube.tienda(c)
        c.outputStream.use { it.write(datos.toString().toByteArray()) }

        val cod = c.responseCode
        // Codes of 400 and above carry their body on errorStream, so the server's JSON error text
        // can still be read. A null stream yields "", which fails to parse below.
        val stream = if (cod >= 400) c.errorStream else c.inputStream
        val txt = stream?.bufferedReader()?.readText().orEmpty()
        val j = runCatching { JSONObject(txt) }.getOrElse {
            throw NubeError(tr("El servidor no respondió bien. Intenta otra vez."))
        }
        // This runs after parsing but before the ok check, so a 401 with ok false still clears the
        // session before throwing. An unparsable 401 throws earlier and leaves the session alone.
        if (cod == 401) Nube.borrarSesion()   // sesión terminada
        if (!j.optBoolean("ok")) {
            throw NubeError(j.optString("error", tr("Algo salió mal")))
        }
        return j
    } catch (e: NubeError) {
        Registro.anotar("Nube $accion: ${e.message}")
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Registro.error(tr("Nube {0}", accion), e)
        throw NubeError(tr("Sin conexión con PinZona. Revisa tu internet."))
    } finally {
        c.disconnect()
    }
}
