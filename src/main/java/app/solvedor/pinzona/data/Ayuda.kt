package app.solvedor.pinzona.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.solvedor.pinzona.Sistema
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ayuda remota: RustDesk con el servidor propio de PinZona. La pantalla lee su estado. */
object Ayuda {
    /** Lo bajado del programa, en %; null si no se está bajando. */
    var avance: Int? by mutableStateOf(null)
    var estado: String? by mutableStateOf(null)
    /** El ID de RustDesk de esta computadora, cuando RustDesk lo dice. */
    var id: String? by mutableStateOf(null)
    var error: String? by mutableStateOf(null)

    /** Donde queda el programa de ayuda. */
    val carpeta: File get() = File(Sistema.carpeta, "ayuda").apply { mkdirs() }

    /**
     * El servidor de PinZona (ID, relé y llave) como lo importa RustDesk ("Importar configuración") y como
     * lo lee en el nombre de su .exe: el JSON en base64 sin relleno, apto para nombre de archivo, al revés.
     */
    val config: String = Base64.getUrlEncoder().withoutPadding().encodeToString(
        """{"host":"203.0.113.10:11116","relay":"203.0.113.10:11117","api":"","key":"RUSTDESK_PUBLIC_KEY_PLACEHOLDER"}""".toByteArray()
    ).reversed()

    fun sha256(f: File): String = Extras.sha256(f)

    /** Baja [url] a [destino], con su avance en [avance]. */
    suspend fun bajar(url: String, destino: File) = withContext(Dispatchers.IO) {
        avance = 0
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.setRequestProperty("User-Agent", "PinZona")
            if (c.responseCode != 200) throw Exception("No se pudo bajar el programa de ayuda. Revisa tu internet.")
            c.bajarA(destino) { avance = it }
        } finally {
            c.disconnect()
            avance = null
        }
    }

    private val appMac = File("/Applications/RustDesk.app")

    /**
     * Lo que no es Windows. En Mac abre RustDesk y toma su ID; sin RustDesk instalado abre su página de
     * bajada (el programa de Mac no tiene aquí huella fija: el Mac revisa su firma al instalarlo).
     * En otro sistema no hay ayuda remota, y el error lo dice.
     */
    suspend fun abrirMac() = withContext(Dispatchers.IO) {
        if (!Sistema.esMac) throw Exception("La ayuda remota es para Windows y Mac. Desde esta computadora escríbele a soporte por WhatsApp.")
        if (!appMac.exists()) {
            if (!Sistema.abrirWeb("https://github.com/rustdesk/rustdesk/releases/tag/1.5.3"))
                throw Exception("No se pudo abrir el navegador para bajar RustDesk.")
            estado = "Instala RustDesk desde la página que se abrió, pega en él la configuración de abajo y vuelve a tocar \"Pedir ayuda remota\"."
            return@withContext
        }
        estado = "Abriendo…"
        ProcessBuilder("open", "-a", appMac.absolutePath).start().waitFor()
        id = runCatching {
            val p = ProcessBuilder(File(appMac, "Contents/MacOS/RustDesk").absolutePath, "--get-id").redirectErrorStream(true).start()
            if (p.waitFor(15, TimeUnit.SECONDS)) p.inputStream.bufferedReader().readText().trim().lines().last() else { p.destroy(); null }
        }.getOrNull()?.takeIf { it.isNotEmpty() && it.all(Char::isLetterOrDigit) }
        Registro.anotar("Ayuda remota abierta")
        estado = "Listo: se abrió la ventana de ayuda remota. Si es la primera vez, pega en RustDesk la configuración de abajo; " +
            "luego manda a soporte la clave que sale ahí."
    }

    /** El chat de WhatsApp de soporte (número de la configuración de la nube), con el ID en el mensaje. */
    fun whatsapp(): String {
        val texto = "Hola, necesito ayuda remota con PinZona." + (id?.let { " Mi ID es $it." } ?: "")
        return "https://wa.me/" + Nube.config?.whatsapp.orEmpty().filter(Char::isDigit) +
            "?text=" + URLEncoder.encode(texto, Charsets.UTF_8).replace("+", "%20")
    }
}
