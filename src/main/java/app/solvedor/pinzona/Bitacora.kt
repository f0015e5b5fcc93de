package app.solvedor.pinzona

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Registro de sucesos. Todo lo que se imprime, los errores sin atrapar y sus
 * trazas van a {carpeta}/registro.log, que se rota al pasar de 1 MB.
 */
object Bitacora {

    /**
     * A getter, so each read builds the path from the current Sistema.carpeta instead of keeping
     * one fixed File.
     */
    val archivo: File get() = File(Sistema.carpeta, "registro.log")
    private val hora = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    fun iniciar() {
        runCatching {
            // Rotar registro gigante (>1 MB): guardar el anterior como registro-anterior.log.
            val f = archivo
            // The previous rotated log is deleted first because renameTo may fail when the target
            // exists; a failure inside runCatching is swallowed.
            if (f.length() > 1_000_000) {
                File(Sistema.carpeta, "registro-anterior.log").delete()
                f.renameTo(File(Sistema.carpeta, "registro-anterior.log"))
            }
            val salida = PrintStream(FileOutputStream(archivo, true), true, "UTF-8")
            System.setOut(salida)
            System.setErr(salida)
            // The prior handler is kept and called after logging, so installing this one does not
            // replace other handling of uncaught errors.
            val anterior = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { hilo, e ->
                anotar("ERROR sin atrapar en ${hilo.name}: $e")
                e.printStackTrace(salida)
                anterior?.uncaughtException(hilo, e)
            }
        }
        // Runs outside runCatching, so the header is still printed even if redirection failed,
        // just to the original console.
        anotar(
            "=== PinZona ${BuildConfig.VERSION_NAME} · ${System.getProperty("os.name")} " +
                "${System.getProperty("os.version")} · Java ${System.getProperty("java.version")} · " +
                "pid ${ProcessHandle.current().pid()}",
        )
    }

    fun anotar(t: String) = println("${hora.format(Date())} $t")
}
