/*
 * Holds the theme choice as Compose state and resolves whether the dark theme applies: modo 1 or 2
 * forces light or dark, and any other value follows sistemaOscuro. Only leerSistema sets
 * sistemaOscuro, by querying Windows or macOS, so the system mode tracks the OS only after it has
 * been called.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Tema {

    /** 0 = sistema · 1 = claro · 2 = oscuro. */
    var modo by mutableIntStateOf(0)

    /**
     * Stays false until leerSistema runs.
     */
    var sistemaOscuro by mutableStateOf(false)

    val oscuro: Boolean get() = when (modo) { 1 -> false; 2 -> true; else -> sistemaOscuro }

    fun leerSistema() {
        // A failed command or read falls back to false.
        sistemaOscuro = runCatching {
            val os = System.getProperty("os.name").orEmpty()
            when {
                os.startsWith("Windows") -> {
                    val p = ProcessBuilder("reg", "query",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                        "/v", "AppsUseLightTheme").redirectErrorStream(true).start()
                    // The output is read before waitFor so the process cannot stall on a full
                    // pipe.
                    val salida = p.inputStream.bufferedReader().readText()
                    p.waitFor()
                    salida.contains("0x0")   // 0 = modo oscuro
                }
                os.contains("Mac") -> {
                    val p = ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle")
                        .redirectErrorStream(true).start()
                    val salida = p.inputStream.bufferedReader().readText()
                    p.waitFor()
                    // With the light theme the key is absent, so the merged error text lacks
                    // "Dark" and this gives false.
                    salida.contains("Dark")
                }
                else -> false
            }
        }.getOrDefault(false)
    }
}
