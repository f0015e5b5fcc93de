package app.solvedor.pinzona.data

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Registro de errores: una ventana de las últimas acciones y un canal para enviarlas
 * (con captura de pantalla si la hay) al servidor. Los cierres inesperados se guardan
 * y se envían en el siguiente arranque.
 */
object Registro {

    private const val URL_API = "https://reportes.example/api/?a=reportar_error"

    /**
     * Guarded by the synchronized methods; ArrayDeque is not thread-safe and lines arrive from
     * several threads.
     */
    private val lineas = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized anotar.
     */
    private val hora = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var dir: File

    /** Pantalla actual, para situar cada línea del registro. */
    var pantalla: String = "Inicio"

    fun init(ctx: Context) {
        dir = ctx.filesDir
        // Atrapa los cierres inesperados y deja el informe listo para el siguiente arranque.
        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is called after the file is written, so the platform still ends the
        // process and the report survives it.
        Thread.setDefaultUncaughtExceptionHandler { hilo, ex ->
            runCatching {
                // Writing synchronously here is required: the process dies right after, so a
                // launched coroutine would never run.
                File(dir, "cierre.json").writeText(
                    datos("cierre", "${ex.javaClass.simpleName}: ${ex.message ?: ""}".take(250), traza(ex), "").toString()
                )
            }
            anterior?.uncaughtException(hilo, ex)
        }
        // Si la vez pasada se cerró de golpe, enviar el informe al arrancar.
        scope.launch {
            val pendiente = File(dir, "cierre.json")
            if (pendiente.exists()) runCatching {
                // The file is deleted only on a 2xx answer; any failure keeps it for the next
                // start.
                if (enviar(JSONObject(pendiente.readText()))) pendiente.delete()
            }
        }
        anotar("App abierta · PinZona 0.1.11")
    }

    /** Anota una línea en la ventana de registro. */
    @Synchronized
    fun anotar(t: String) {
        lineas.addLast("${hora.format(Date())} [$pantalla] ${t.take(300)}")
        // Keeps only the last 150 lines; each line is already cut to 300 characters, so memory
        // stays bounded.
        while (lineas.size > 150) lineas.removeFirst()
    }

    fun error(donde: String, e: Throwable) =
        anotar("ERROR $donde: ${e.javaClass.simpleName}: ${e.message ?: ""}")

    @Synchronized
    private fun registroTexto(): String = lineas.joinToString("\n")

    private fun traza(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        // Traces are capped at 20000 characters to keep the request body bounded.
        return sw.toString().take(20000)
    }

    private fun datos(tipo: String, titulo: String, detalle: String, mensaje: String, captura: String? = null) =
        JSONObject()
            .put("tipo", tipo)
            .put("titulo", titulo)
            .put("detalle", detalle)
            .put("mensaje", mensaje)
            .put("captura", captura ?: "")
            .put("registro", registroTexto())
            .put("version", "0.1.11")
            .put("android", Build.VERSION.RELEASE)
            .put("telefono", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            .put("pantalla", pantalla)

    private fun enviar(j: JSONObject): Boolean = runCatching {
        val conn = URL(URL_API).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        Nube.tokenParaReporte()?.let { conn.setRequestProperty("X-PZ-Token", it) }
        conn.outputStream.use { it.write(j.toString().toByteArray()) }
        // Any non-2xx code, or any exception above, counts as not sent.
        val ok = conn.responseCode in 200..299
        conn.disconnect()
        ok
    }.getOrDefault(false)

    /** Reporte manual con el mensaje y, opcionalmente, una captura. */
    suspend fun reportar(mensaje: String, captura: String?): Boolean = withContext(Dispatchers.IO) {
        anotar("Reporte del cliente")
        // The title is the first line of the message, cut to 120 characters; an empty or blank
        // message falls back to the fixed text.
        val titulo = mensaje.lineSequence().firstOrNull()?.take(120).orEmpty().ifBlank { "Reporte del cliente" }
        val j = datos("reporte", titulo, "", mensaje, captura)
        enviar(j)
    }
}
