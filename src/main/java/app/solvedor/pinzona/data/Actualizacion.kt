package app.solvedor.pinzona.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.solvedor.pinzona.Sistema
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Estado de la actualización de la app: versión ofrecida, notas, novedades
    y la instalación de la versión nueva. */
object Actualizacion {
    var version by mutableStateOf<String?>(null)
        private set
    var notas by mutableStateOf("")
        private set
    var novedades by mutableStateOf<List<String>>(emptyList())
        private set
    var novedadesActual by mutableStateOf<List<String>>(emptyList())
        private set
    var enlace by mutableStateOf("https://pinzona.solvedor.com/")
        private set
    /** Se activa cuando la compilación mínima guardada supera la instalada. */
    var obligatoria by mutableStateOf(false)
        private set
    var bajando by mutableStateOf<Int?>(null)
    val hayNueva get() = version != null

    /**
     * Java reports Intel Macs as x86_64 or amd64.
     */
    private val macIntel = Sistema.esMac &&
        System.getProperty("os.arch").let { it == "x86_64" || it == "amd64" }
    // Nombre del sistema: mac_intel, mac o windows.
    private val clave = when {
        macIntel -> "mac_intel"
        Sistema.esMac -> "mac"
        else -> "windows"
    }

    /** Último enlace de descarga conocido; lo usa «Reinstalar». */
    @Volatile var ultimoEnlace: String? = null
        private set
    @Volatile var ultimoCodigo: Int = 0
        private set
    private val prefs get() = Sistema.ctx.getSharedPreferences("pinzona", android.content.Context.MODE_PRIVATE)

    /** Recupera lo guardado en las preferencias; si la compilación mínima
        guardada supera la 40, la actualización pasa a ser obligatoria. */
    fun cargarGuardado() {
        novedadesActual = (prefs.getString("pcNovedadesActual", "") ?: "").lines().filter { it.isNotBlank() }
        val minima = prefs.getInt("pcMinima", 0)
        // 40 is the build this notice refers to, so a stored minimum above it forces the update.
        if (minima > 40) {
            obligatoria = true
            // The "nueva" fallback keeps hayNueva true even when no version was stored.
            version = prefs.getString("pcNueva", null) ?: "nueva"
            notas = prefs.getString("pcNotas", "") ?: ""
            enlace = prefs.getString("pcEnlace", enlace) ?: enlace
        }
    }

    /** Vuelve a bajar e instalar desde el último enlace conocido; false si
        no hay ninguno. */
    suspend fun reinstalar(): Boolean {
        // Only runs the check when no link is known yet. If ultimoEnlace is still null afterwards,
        // this returns false.
        if (ultimoEnlace == null) revisar()
        enlace = ultimoEnlace ?: return false
        return bajarEInstalar()
    }

    suspend fun revisar(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // `pz.actualizar` permite cambiar la dirección del JSON de versiones.
            val url = System.getProperty("pz.actualizar") ?: "https://updates.example/version-desktop.json"
            val c = URL("$url?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            if (c.responseCode != 200) return@runCatching
            val j = JSONObject(c.inputStream.bufferedReader().readText())
            val version = j.optInt("versionCode")
            val minima = j.optInt("minima", 0)
            // El enlace de esta plataforma; si falta, el de Mac Intel, y si no, el que ya había.
            val link = j.optString(Actualizacion.clave).ifBlank {
                if (Actualizacion.macIntel) j.optString("mac") else ""
            }.ifBlank { Actualizacion.enlace }
            // Lo último que publicó el sitio queda anotado aunque no sea más nuevo.
            Actualizacion.prefs.edit()
                .putInt("pcMinima", minima)
                .putString("pcNueva", j.optString("version"))
                .putString("pcNotas", j.optString("notas"))
                .putString("pcEnlace", link)
                .apply()
            Actualizacion.ultimoEnlace = link
            Actualizacion.ultimoCodigo = version
            withContext(Dispatchers.Main) {
                // Las novedades vienen como lista o, si no, como líneas de las notas.
                val novedades = j.optJSONArray("novedades")?.let { a -> List(a.length()) { a.getString(it) } }
                    ?: j.optString("notas").lines().map { it.trim().removePrefix("•").trim() }
                        .filter(String::isNotBlank)
                // Solo se avisa si la publicada es más nueva; si no, se limpia el aviso.
                if (version > 40) {
                    Actualizacion.version = j.optString("version")
                    Actualizacion.notas = j.optString("notas")
                    Actualizacion.novedades = novedades
                    Actualizacion.enlace = link
                } else { Actualizacion.version = null; Actualizacion.notas = ""; Actualizacion.novedades = emptyList() }
                // Si la publicada es esta misma, sus novedades son las de lo instalado.
                if (version == 40) {
                    Actualizacion.novedadesActual = novedades
                    Actualizacion.prefs.edit().putString("pcNovedadesActual", novedades.joinToString("\n")).apply()
                }
                // El sitio puede hacerla obligatoria.
                Actualizacion.obligatoria = minima > 40
            }
        }
    }

    suspend fun bajarEInstalar(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val enlace = Actualizacion.enlace
            val cifrado = enlace.startsWith("https://", ignoreCase = true)
            if (cifrado && (enlace.endsWith(".exe") || enlace.endsWith(".dmg") || enlace.endsWith(".pkg"))) {
                val destino = File(System.getProperty("java.io.tmpdir"), enlace.substringAfterLast('/'))
                (URL(enlace).openConnection() as HttpURLConnection).bajarA(destino) { Actualizacion.bajando = it }
                Actualizacion.bajando = null
                // Queda registrado antes de instalar.
                runCatching { File(Sistema.carpeta, "actualizado.txt").writeText("40|0.1.11") }
                if (Sistema.esWindows) {
                    // `start` lo despega del JVM; /S es la instalación silenciosa.
                    ProcessBuilder("cmd", "/c", "start", "\"\"", destino.absolutePath, "/S")
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start()
                    Registro.anotar("Actualización: instalando ${destino.name} en silencio")
                    Thread.sleep(800)
                    kotlin.system.exitProcess(0)
                }
                if (Sistema.esMac && destino.name.endsWith(".dmg")) Actualizacion.instalarMac(destino)
                else Sistema.abrir(destino)
            } else Sistema.abrirWeb(enlace)
            true
        }.getOrElse {
            Actualizacion.bajando = null
            Sistema.abrirWeb(Actualizacion.enlace)
        }
    }

    /** En el Mac el instalador es un .dmg. Como la app no puede reemplazarse
        a sí misma mientras corre, un script aparte espera a que se cierre,
        monta el dmg, copia la app nueva en su lugar y la relanza. Si no se
        encuentra un .app reemplazable, solo se abre el dmg. */
    private fun instalarMac(dmg: File) {
        // jpackage.app-path points to the executable in X.app/Contents/MacOS, so three parent
        // steps reach the bundle. Its folder must be writable for the swap.
        val app = System.getProperty("jpackage.app-path")?.let { File(it).parentFile?.parentFile?.parentFile }
            ?.takeIf { it.name.endsWith(".app") && it.parentFile.canWrite() }
        if (app == null) { Sistema.abrir(dmg); return }
        // The copy goes to PinZona.app.nuevo first, so the old .app is deleted only after the
        // mount and copy both succeed. Otherwise the script just opens the dmg.
        val nuevo = File(app.parentFile, "PinZona.app.nuevo")
        val script = File(Sistema.carpeta, "actualizar.sh")
        // The loop polls this process's pid with kill -0 and waits until it exits, because the
        // running bundle can't be replaced. ${'$'} makes Kotlin emit a literal $ so the shell sees
        // $M and $(mktemp -d).
        script.writeText("""
            #!/bin/sh
            while kill -0 ${ProcessHandle.current().pid()} 2>/dev/null; do sleep 0.5; done
            M=${'$'}(mktemp -d)
            if hdiutil attach -nobrowse -readonly -mountpoint "${'$'}M" ${dmg.entreComillas()} && rm -rf ${nuevo.entreComillas()} && ditto "${'$'}M/PinZona.app" ${nuevo.entreComillas()}; then
              hdiutil detach -force "${'$'}M"
              rm -rf ${app.entreComillas()} && mv ${nuevo.entreComillas()} ${app.entreComillas()} && open ${app.entreComillas()} && exit 0
            fi
            hdiutil detach -force "${'$'}M" 2>/dev/null
            open ${dmg.entreComillas()}
        """.trimIndent() + "\n")
        Registro.anotar("Actualización: se instala ${dmg.name} en ${app.absolutePath}")
        // nohup keeps the script alive after this process exits. The short sleep gives it time to
        // start before exitProcess.
        ProcessBuilder("/usr/bin/nohup", "/bin/sh", script.absolutePath).redirectOutput(File(Sistema.carpeta, "actualizar.log")).redirectErrorStream(true).start()
        Thread.sleep(500)
        kotlin.system.exitProcess(0)
    }

    /** Si existe actualizado.txt («código|versión» de la instalación anterior),
        lo borra y devuelve el aviso del salto de versión cuando la anterior
        era de una compilación menor a la 40. */
    fun recienActualizada(): String? = runCatching {
        val marca = File(Sistema.carpeta, "actualizado.txt").takeIf { it.exists() } ?: return@runCatching null
        // For example, "38|0.1.9" gives codigo 38 and version "0.1.9". A missing version gives "".
        // A non-numeric code throws, runCatching returns null, and the file is left in place.
        val (codigo, version) = marca.readText().trim().split('|').let { it[0].toInt() to it.getOrElse(1) { "" } }
        // Deleting the file means the notice is shown only once.
        marca.delete()
        if (codigo < 40) "de la $version a la 0.1.11 (compilación 40)" else null
    }.getOrNull()

    // Ruta entre comillas simples para el shell.
    private fun File.entreComillas() = "'${absolutePath.replace("'", "'\\''")}'"
}

/** Copia la respuesta a [destino], con el avance (0 a 100) en [avance] si se sabe el tamaño. */
internal fun HttpURLConnection.bajarA(destino: File, avance: (Int) -> Unit) {
    val tam = contentLengthLong
    var hecho = 0L
    inputStream.use { input -> destino.outputStream().use { output ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf).takeIf { it > 0 } ?: break
            output.write(buf, 0, n)
            hecho += n
            if (tam > 0) avance((hecho * 100 / tam).toInt())
        }
    } }
}
