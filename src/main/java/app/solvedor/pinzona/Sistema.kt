/*
 * Resolves OS-specific paths. The data folder is chosen once, on first use, and backs the shared
 * Context, while the downloads folder is recomputed and created on every read. Both honor the
 * pz.datos property. Opening files and web pages goes through the AWT Desktop and reports success
 * as a boolean.
 */
package app.solvedor.pinzona

import android.content.Context
import java.awt.Desktop
import java.io.File
import java.net.URI

/** Rutas y opciones propias del sistema operativo en PinZona de escritorio. */
object Sistema {
    val esWindows = System.getProperty("os.name")?.startsWith("Windows", ignoreCase = true) == true
    val esMac = System.getProperty("os.name").orEmpty().contains("Mac", ignoreCase = true)

    /** Carpeta de datos de la app. `-Dpz.datos` la cambia. */
    val carpeta: File by lazy {
        val base = System.getProperty("pz.datos")?.let { File(it) } ?: run {
            val casa = System.getProperty("user.home")
            // Without APPDATA, falls back to home\AppData\Roaming.
            if (esWindows) File(System.getenv("APPDATA") ?: "$casa\\AppData\\Roaming", "PinZona")
            else if (esMac) File(casa, "Library/Application Support/PinZona")
            else File(casa, ".pinzona")
        }
        base.apply { mkdirs() }
    }

    val ctx: Context by lazy { Context(carpeta) }

    val descargas: File
        get() = (System.getProperty("pz.datos")?.let { File(it, "descargas") }
            ?: File(System.getProperty("user.home"), "Downloads/PinZona")).apply { mkdirs() }

    /**
     * Any exception, including an unsupported Desktop, yields false instead of propagating.
     */
    fun abrir(f: File): Boolean = runCatching { Desktop.getDesktop().open(f) }.isSuccess
    fun abrirWeb(url: String): Boolean = runCatching { Desktop.getDesktop().browse(URI(url)) }.isSuccess
}
