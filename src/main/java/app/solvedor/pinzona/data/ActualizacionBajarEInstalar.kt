package app.solvedor.pinzona.data

import app.solvedor.pinzona.Sistema
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun bajarEInstalar(): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val enlace = Actualizacion.enlace
        val cifrado = enlace.startsWith("https://", ignoreCase = true)
        if (cifrado && (enlace.endsWith(".exe") || enlace.endsWith(".dmg") || enlace.endsWith(".pkg"))) {
            val destino = File(System.getProperty("java.io.tmpdir"), enlace.substringAfterLast('/'))
            val c = URL(enlace).openConnection() as HttpURLConnection
            val tam = c.contentLengthLong
            var hecho = 0L
            c.inputStream.use { input -> destino.outputStream().use { output ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf).takeIf { it > 0 } ?: break
                    output.write(buf, 0, n)
                    hecho += n
                    if (tam > 0) Actualizacion.bajando = (hecho * 100 / tam).toInt()
                }
            } }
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
