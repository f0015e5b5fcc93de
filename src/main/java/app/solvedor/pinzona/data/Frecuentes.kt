package app.solvedor.pinzona.data

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.mikrotik.RouterOsApi

import java.time.LocalDate
import java.util.HashSet

import org.json.JSONArray
import org.json.JSONObject

/** Clientes frecuentes por MAC: cada N compras le toca un regalo.
 *  Todo local, en prefs. */
object Frecuentes {

    private val prefs
        get() = Sistema.ctx
            .getSharedPreferences("pinzona", 0)

    /** Cada cuántas compras le toca regalo. */
    var cada: Int
        get() = prefs.getInt("frecuentesCada", 10)
        set(v) { prefs.edit().putInt("frecuentesCada", v).apply() }

    data class Cliente(val mac: String, val compras: Int, val regalos: Int,
                       val ultima: String) {
        /**
         * Example: cada=10, compras=25, regalos=1 gives 2 > 1, so a gift is due; cada 0 or less
         * disables gifts.
         */
        fun tocaRegalo(cada: Int) = cada > 0 && compras / cada > regalos
    }

    private var cache: JSONObject? = null
    private fun mapa(): JSONObject =
        try { JSONObject(prefs.getString("frecuentes", "{}")) }
        catch (_: Throwable) { JSONObject() }
    @Synchronized
    fun anotar(pares: List<Pair<String, String>>): Int {   // fichas nuevas
        // Barato: si no hay ningún par nuevo, ni tocamos el mapa ni disco.
        val nuevosPares = pares.filter { vistas.add("${it.first}|${it.second.uppercase()}") }
        // Pairs already seen this process are dropped before any work, including ones later
        // rejected by the blank or short-MAC filter, so they are never retried until restart.
        if (nuevosPares.isEmpty()) return 0
        val m = cache ?: mapa()
        var nuevas = 0
        nuevosPares
            .filter { it.first.isNotBlank() && it.second.length >= 11 }
            .forEach { (ficha, macRaw) ->
                val mac = macRaw.uppercase()
                // Stored shape per MAC: "f" holds the distinct usernames counted as purchases, "r"
                // the gifts given, "u" the last day a new username was added.
                val o = m.optJSONObject(mac) ?: JSONObject()
                    .put("f", JSONArray()).put("r", 0)
                val f = o.getJSONArray("f")
                // A username already listed for this MAC counts only once, so re-reading the same
                // cookie never adds a purchase.
                if ((0 until f.length()).none { f.getString(it) == ficha }) {
                    f.put(ficha); nuevas++
                    // Solo toca "última vista" al cambiar algo de verdad.
                    o.put("u", LocalDate.now().toString())
                }
                m.put(mac, o)
            }
        if (nuevas > 0) {  // purga lazy, sin cron
            val limite = LocalDate.now().minusDays(90).toString()
            // ISO dates compare correctly as strings; an entry without "u" defaults to "9999" and
            // is never purged. The key list is copied first so removal doesn't disturb iteration.
            m.keys().asSequence().toList()
                .filter { m.getJSONObject(it).optString("u", "9999") < limite }
                .forEach { m.remove(it) }
            prefs.edit().putString("frecuentes", m.toString()).apply()
        }
        // The cache is kept even when nothing is saved, so later reads skip parsing prefs.
        cache = m
        return nuevas
    }

    /** Lee las cookies del hotspot del router y anota sus pares
     *  usuario/MAC. Si la consulta falla, no anota nada. */
    fun leerCookies(api: RouterOsApi): Int {
        val pares = runCatching { api.comando("/ip/hotspot/cookie/print") }
            .getOrDefault(emptyList())
            .map { (it["user"] ?: "") to (it["mac-address"] ?: "") }
        return anotar(pares)
    }
    private val vistas = HashSet<String>()

    @Synchronized
    fun lista(): List<Cliente> {
        val m = cache ?: mapa()
        return m.keys().asSequence().map {
            val o = m.getJSONObject(it)
            Cliente(it, o.getJSONArray("f").length(),
                o.optInt("r"), o.optString("u"))
        }.sortedByDescending { it.compras }.toList()
    }

    @Synchronized
    fun regalado(mac: String) {
        val m = cache ?: mapa()
        // Unknown MACs are ignored; no entry is created just to record a gift.
        val o = m.optJSONObject(mac) ?: return
        o.put("r", o.optInt("r") + 1)
        prefs.edit().putString("frecuentes", m.toString()).apply()
    }

}
