package app.solvedor.pinzona.data

import android.content.Context
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * La última versión estable de RouterOS, leída de los archivos NEWEST que
 * publica MikroTik en upgrade.mikrotik.com.
 *
 * Se guarda en caché por 3 días.
 */
object VersionesRos {
    private const val URL = "https://upgrade.mikrotik.com/routeros/"
    // 3 días en milisegundos.
    private const val CADA = 3L * 24 * 60 * 60 * 1000

    /** true si la versión a es más vieja que b, comparando número por número. */
    fun masVieja(a: String, b: String): Boolean {
        // Suffixes are dropped and empty parts count as 0. For example "7.14rc1" becomes [7, 14].
        // "7.9" is older than "7.10" because parts compare as numbers, and "7.1" equals "7.1.0".
        fun n(v: String) = v.trim().takeWhile { it.isDigit() || it == '.' }
            .split('.').map { it.toIntOrNull() ?: 0 }
        val x = n(a); val y = n(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    /** La última versión guardada del canal de [version] (6 o 7), o null si
     *  todavía no se ha revisado. */
    fun ultima(ctx: Context, version: String): String? {
        val p = ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)
        // Cada canal tiene su NEWEST propio.
        return if (version.trim().startsWith("6")) p.getString("rosUltima6", null)
               else p.getString("rosUltima7", null)
    }

    /** Actualiza el caché si ya pasó [CADA] o si se fuerza. Los errores de red
     *  se ignoran. */
    suspend fun revisar(ctx: Context, forzar: Boolean = false): Unit = withContext(Dispatchers.IO) {
        val p = ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)
        // The default of 0 makes the first call always check.
        if (!forzar && System.currentTimeMillis() - p.getLong("rosRevisado", 0) < CADA) return@withContext
        // If either read throws, nothing is written and rosRevisado stays old, so the next call
        // retries.
        runCatching {
            val n7 = leer("NEWESTa7.stable")
            val n6 = leer("NEWEST6.stable")
            p.edit().apply {
                // A null result from an unparseable file keeps the previously cached version.
                n7?.let { putString("rosUltima7", it) }
                n6?.let { putString("rosUltima6", it) }
                putLong("rosRevisado", System.currentTimeMillis())
            }.apply()
        }
    }

    private fun leer(f: String): String? {
        val c = java.net.URL(URL + f).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        return try {
            // Se queda con lo que va antes del primer espacio, si es un número de versión.
            val v = c.inputStream.bufferedReader().readText().trim().substringBefore(' ')
            // At least one dot is required, so a bare "7" is rejected and returns null.
            v.takeIf { it.matches(Regex("""\d+(\.\d+)+""")) }
        } finally { c.disconnect() }
    }
}
