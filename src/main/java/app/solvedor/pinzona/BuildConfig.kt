/*
 * Fixed build constants: version name and code, flags, and update URL.
 */
package app.solvedor.pinzona

object BuildConfig {
    const val VERSION_NAME = "0.1.11"
    const val VERSION_CODE = 40
    const val DEBUG = false
    const val UPDATE_URL = "https://updates.example/version-desktop.json"
    const val PLAY = false
}
