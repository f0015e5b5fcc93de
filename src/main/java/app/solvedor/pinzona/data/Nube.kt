package app.solvedor.pinzona.data

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cliente de la nube de Pinzona. El token se guarda cifrado con Caja y los JSON en prefs.
 * Aquí vive la CUENTA, la CONFIGURACIÓN global y el chat de SOPORTE.
 */
object Nube {
    private const val BASE = "https://nube.example/api/?a="
    private var prefs: SharedPreferences? = null
    var cuenta: Cuenta? by mutableStateOf(null); private set

    /** ¿Hay sesión en la nube? (hay token) */
    val conSesion get() = token.isNotEmpty()
    /** Token de acceso para el reporte de feedback, o null si no hay sesión. */
    fun tokenParaReporte(): String? = token.takeIf { it.isNotEmpty() }
    private var token by mutableStateOf("")
    var config: ConfigNube? by mutableStateOf(null); private set
    var soporteSinLeer: Int by mutableStateOf(0)  // mensajes sin leer con soporte

    // ── SUSCRIPCIÓN ────────────────────────────────────────────────────────
    // IDs de producto de Play de cada plan, en sus dos variantes.
    val productosPlay: List<String> = listOf("pro", "negocio", "ultra").flatMap {
        // Each plan gives two product IDs, one per variant, so three plans give six entries.
        listOf(productoPlay(it, false), productoPlay(it, true))
    }
    private var planAPagar by mutableStateOf("pro")
    private var walletBinance by mutableStateOf<String?>(null)

    /** El token de acceso actual. */
    val tokenActual: String get() = token
    fun init(p: SharedPreferences) {
        prefs = p
        // The token is kept encrypted with Caja under "nubeToken"; an absent value leaves an empty
        // token, which conSesion reads as no session.
        token = p.getString("nubeToken", null)?.let { Caja.descifrar(it) }.orEmpty()
        // A stored account or config that fails to parse is dropped by runCatching and leaves the
        // field null, so init never throws on bad JSON.
        p.getString("nubeCuenta", null)?.let { s -> runCatching {
            val j = org.json.JSONObject(s)
            // Accounts stored without a "_revisado" stamp get the current time written back once,
            // so later loads keep the first stamp instead of resetting it.
            if (!j.has("_revisado")) { j.put("_revisado", System.currentTimeMillis()); p.edit().putString("nubeCuenta", j.toString()).apply() }
            cuenta = aCuenta(j)
        } }
        p.getString("nubeConfig", null)?.let { s -> runCatching { config = aConfig(org.json.JSONObject(s)) } }
    }

    /** Sin efecto: no modifica la conexión. */
    private fun tienda(c: java.net.HttpURLConnection) {}

    /**
     * The request runs on Dispatchers.IO and uses the current token unless tk is given, such as a
     * token just received before it is saved.
     */
    private suspend fun llamar(accion: String, datos: org.json.JSONObject = org.json.JSONObject(), tk: String = token): org.json.JSONObject =
        withContext(Dispatchers.IO) { llamarNube(accion, tk, datos) }

    /** Registra el token de push en la nube; los vendedores no lo registran. */
    suspend fun registrarPush(token: String) {
        // Accounts with a vendedor never register a push token; with no account loaded the token
        // is sent.
        if (cuenta?.vendedor != null) return
        llamar("push_registrar", org.json.JSONObject().put("token", token).put("app","pinzona").put("dispositivo", dispositivo()))
    }

    // ── SOPORTE (chat entre el usuario y el admin) ─────────────────────────
    data class MsgSoporte(val id: Int, val deSoporte: Boolean, val texto: String, val tipo: String?, val nombre: String?, val peso: Int, val hayArchivo: Boolean, val creado: String, val leido: Boolean, val trad: String? = null, val tradIdioma: String? = null)

    /** El chat guardado en este equipo. */
    fun chatGuardado(): List<MsgSoporte> = runCatching {
        /**
         * Missing prefs or a missing key read as an empty array, and any malformed entry makes the
         * whole chat load as an empty list.
         */
        val a = org.json.JSONArray(prefs?.getString("soporteChat", "[]") ?: "[]")
        (0 until a.length()).map { val j = a.getJSONObject(it); MsgSoporte(j.getInt("id"), j.getBoolean("s"), j.optString("t"), j.optString("ti").ifBlank{null}, j.optString("n").ifBlank{null}, j.optInt("p"), j.optBoolean("a"), j.optString("c"), j.optBoolean("l"), j.optString("tr").ifBlank{null}, j.optString("tri").ifBlank{null}) }
    }.getOrDefault(emptyList())
    /** Guarda en este equipo los últimos 300 mensajes del chat. */
    fun guardarChat(l: List<MsgSoporte>) {
        // Only the newest 300 messages are kept; null tipo, nombre, trad and tradIdioma are stored
        // as "" and chatGuardado turns blank back into null.
        val a = org.json.JSONArray(); l.takeLast(300).forEach { a.put(org.json.JSONObject().put("id", it.id).put("s", it.deSoporte).put("t", it.texto).put("ti", it.tipo ?: "").put("n", it.nombre ?: "").put("p", it.peso).put("a", it.hayArchivo).put("c", it.creado).put("l", it.leido).put("tr", it.trad ?: "").put("tri", it.tradIdioma ?: "")) }
        prefs?.edit()?.putString("soporteChat", a.toString())?.apply()
    }
    /** Borrador del chat de soporte, guardado en prefs. */
    var borradorSoporte: String
        get() = prefs?.getString("soporteBorrador", "").orEmpty()
        set(v) { prefs?.edit()?.putString("soporteBorrador", v)?.apply() }

    /**
     * Sends only the Android release, such as "Android 14", with no model.
     */
    private fun dispositivo(): String = "Android ${android.os.Build.VERSION.RELEASE}"

    private fun aConfig(j: org.json.JSONObject): ConfigNube {
        // axfeedPrecios, axfeedActivos and axfeedFrentes are always empty and axfeedRed is always
        // "BSC", whatever the JSON holds.
        val r: Map<String, Double> = emptyMap()
        val a: List<String> = emptyList()
        val fr: List<String> = emptyList()
        // Blank text fields become null; rachaRegalo defaults to 2.0 and planBorde to "negocio"
        // when absent.
        return ConfigNube(
            milla = j.optString("mensaje_milla").ifBlank{null}, pro = j.optString("mensaje_pro").ifBlank{null},
            sorpresa = j.optString("mensaje_sorpresa").ifBlank{null}, rachaRegalo = j.optDouble("racha_regalo",2.0),
            cartelCompartir = j.optString("cartel_compartir").ifBlank{null}, textoAnuncio = j.optString("anuncio_texto").ifBlank{null},
            cartelTienda = j.optString("cartel_tienda").ifBlank{null},
            axfeedOn = j.optInt("axfeed_on",0)==1, axfeedWallet = j.optString("axfeed_wallet").ifBlank{null}, axfeedPrecios = r, axfeedRed = "BSC", axfeedActivos = a, axfeedFrentes = fr,
            anuncioQuitar = j.optBoolean("anuncio_quitar",true), push = j.optBoolean("push_activo",true),
            chatAdmin = j.optBoolean("chat_admin",true), ruleta = j.optBoolean("ruleta_activo",true), ventas = j.optBoolean("ventas_activas",false),
            questPool = parsearMisiones(j),
            novedad = parsearNovedad(j),
            planBorde = j.optString("plan_borde", "negocio")
        )
    }

}
