package app.solvedor.pinzona.data

import android.content.SharedPreferences

/**
 * init ignores the preferences it receives and does nothing.
 */
object Avisos {
    /** Sin efecto por ahora. */
    fun init(p: SharedPreferences) {}
}
