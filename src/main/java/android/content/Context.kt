package android.content

import android.net.wifi.WifiManager
import java.io.File

// Shims: mínimo del Context de Android sobre archivos de un directorio privado y SharedPreferences persistidas en JSON.
open class Context(val filesDir: File) {
    companion object {
        const val MODE_PRIVATE = 0
        const val WIFI_SERVICE = "wifi"
    }

    /**
     * One instance per name, so every caller of the same name shares one in-memory map and one
     * file.
     */
    private val prefs = HashMap<String, SharedPreferences>()

    /**
     * The type argument is ignored; every caller gets the private files directory.
     */
    fun getExternalFilesDir(tipo: String?): File? = filesDir
    val cacheDir: File get() = File(filesDir, "cache").apply { mkdirs() }
    open val applicationContext: Context get() = this
    @Synchronized
    fun getSharedPreferences(nombre: String, modo: Int): SharedPreferences =
        prefs.getOrPut(nombre) { PrefsArchivo(File(filesDir, "$nombre.json")) }
    /**
     * Builds a new WifiManager on each call; any other service name yields null.
     */
    fun getSystemService(nombre: String): Any? =
        if (nombre == WIFI_SERVICE) WifiManager() else null
}
