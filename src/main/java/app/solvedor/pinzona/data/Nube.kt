package app.solvedor.pinzona.data

import android.content.SharedPreferences
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.os.Build
import app.solvedor.pinzona.mikrotik.UsuarioSoporte
import java.io.File
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de la nube de Pinzona. El token se guarda cifrado con Caja y los JSON en prefs.
 * Aquí vive la CUENTA, la CONFIGURACIÓN global y el chat de SOPORTE.
 */
@OptIn(ExperimentalEncodingApi::class)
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
    /** Mensajes del soporte aún sin leer. Se actualiza al consultar los
     *  pendientes y al pedir el chat. */
    var soporteSinLeer: Int by mutableStateOf(0)  // mensajes sin leer con soporte

    // ── SUSCRIPCIÓN ────────────────────────────────────────────────────────
    // IDs de producto de Play de cada plan, en sus dos variantes.
    val productosPlay: List<String> = listOf("pro", "negocio", "ultra").flatMap {
        // Each plan gives two product IDs, one per variant, so three plans give six entries.
        listOf(productoPlay(it, false), productoPlay(it, true))
    }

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
    internal fun tienda(c: java.net.HttpURLConnection) {}

    /**
     * The request runs on Dispatchers.IO and uses the current token unless tokenUsar is given, such as a
     * token just received before it is saved.
     */
    private suspend fun llamar(accion: String, datos: JSONObject = JSONObject(), tokenUsar: String = token): JSONObject =
        withContext(Dispatchers.IO) { llamarNube(accion, tokenUsar, datos) }

    /** Registra el token de push en la nube; los vendedores no lo registran. */
    suspend fun registrarPush(token: String) {
        // Accounts with a vendedor never register a push token; with no account loaded the token
        // is sent.
        if (cuenta?.vendedor != null) return
        llamar("push_registrar", JSONObject().put("token", token).put("app","pinzona").put("dispositivo", dispositivo()))
    }

    // ── SOPORTE (chat entre el usuario y el admin) ─────────────────────────
    /**
     * trad and tradIdioma default to null, so a message can be built without a translation.
     */
    data class MsgSoporte(
        val id: Int,
        val deSoporte: Boolean,
        val texto: String,
        val tipo: String?,
        val nombre: String?,
        val peso: Int,
        val hayArchivo: Boolean,
        val creado: String,
        val leido: Boolean,
        val trad: String? = null,
        val tradIdioma: String? = null
    )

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

    /** Mensajes del hilo de soporte a partir de [desde]. Devuelve la lista
     *  de mensajes y el WhatsApp que manda el servidor; pone en cero los
     *  sin leer. */
    suspend fun soporteMensajes(desde: Int): Pair<List<MsgSoporte>, String> {
        val j = llamar("soporte_mensajes", JSONObject().put("desde", desde))
        // This runs only after the call returns, so if llamar throws, the unread count stays as it
        // was.
        soporteSinLeer = 0
        val arr = j.optJSONArray("mensajes") ?: JSONArray()
        // The server may send JSON null, which optString turns into the text "null", so both blank
        // and "null" count as no value for the optional fields. A missing "mensajes" array yields
        // an empty list.
        val lista = (0 until arr.length()).map { arr.getJSONObject(it) }.map { m ->
            MsgSoporte(
                m.optInt("id"),
                m.optString("de") == "soporte",
                m.optString("texto"),
                m.optString("tipo").takeIf { it.isNotBlank() && it != "null" },
                m.optString("nombre").takeIf { it.isNotBlank() && it != "null" },
                m.optInt("peso"),
                m.optBoolean("hay_archivo"),
                m.optString("creado"),
                m.optBoolean("leido"),
                m.optString("trad").takeIf { it.isNotBlank() && it != "null" },
                m.optString("trad_idioma").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        // If "whatsapp" is missing, optString returns an empty string rather than null.
        return lista to j.optString("whatsapp")
    }

    /** Cuántos mensajes del soporte no leíste y el último.
     *  == Pair(cuántos, último). */
    suspend fun soportePendientes(): Pair<Int, Int> {
        val j = llamar("soporte_pendientes")
        // If "sin_leer" is missing, the unread count becomes 0.
        soporteSinLeer = j.optInt("sin_leer")
        return soporteSinLeer to j.optInt("ultimo")
    }

    /** Manda un mensaje al chat de soporte, con un archivo opcional. */
    suspend fun soporteEnviar(texto: String, archivo: File? = null, mime: String? = null, llamada: Boolean = false): Int = withContext(Dispatchers.IO) {
        enviarSoporte(archivo, texto, llamada, mime)
    }

    /** Baja el archivo de un mensaje y lo devuelve como [File]. */
    suspend fun soporteArchivo(ctx: Context, m: MsgSoporte): File = withContext(Dispatchers.IO) {
        archivoSoporte(ctx, m)
    }

    /** Fabricante y modelo del aparato, hasta 100 caracteres. */
    private fun dispositivo(): String = (Build.MANUFACTURER + " " + Build.MODEL).take(100)

    private fun guardarSesion(j: JSONObject) {
        // An empty or missing token leaves the current session token in place. The token is saved
        // encrypted through Caja.cifrar, and the push registration happens only after the new
        // token is set.
        j.optString("token").takeIf { it.isNotEmpty() }?.let {
            token = it
            prefs?.edit()
                ?.putString("nubeToken", Caja.cifrar(it))?.apply()
            Push.registrar()
        }
        // The account JSON gets a "_revisado" timestamp before it is parsed and stored, so the
        // saved copy records when it was last checked.
        j.optJSONObject("cuenta")?.let { cu ->
            cu.put("_revisado", System.currentTimeMillis())
            cuenta = aCuenta(cu)
            prefs?.edit()
                ?.putString("nubeCuenta", cu.toString())?.apply()
            cuenta?.vendedor?.let { v ->
                // Si la cuenta es de un vendedor, se elige su nombre.
                Vendedores.elegir(v.nombre)
            }
        }
        // Sesión nueva: PinZona Master se revisa en el fondo, como al arrancar (Rt.init).
        if (j.optString("token").isNotEmpty()) Rt.fondo.launch { runCatching { Master.revisar() } }
    }

    /** Cierra la sesión local: borra el chat y el borrador de soporte, pone
     *  en cero los sin leer y, si la sesión era de un vendedor, vuelve al
     *  dueño y olvida los routers. Luego borra el token y la cuenta. */
    fun borrarSesion() {
        prefs?.edit()?.remove("soporteChat")?.remove("soporteBorrador")?.apply()
        soporteSinLeer = 0
        // This check must run before cuenta is cleared below, or the switch back to the owner
        // would never happen.
        if (cuenta?.vendedor != null) {
            Vendedores.elegir("Dueño")     // volver a ser dueño del teléfono
            Rt.olvidarRouters()            // y se olvidan los routers
        }
        token = ""; cuenta = null
        Master.reiniciar()
        prefs?.edit()
            ?.remove("nubeToken")
            ?.remove("nubeCuenta")?.apply()
    }

    suspend fun cargarConfig(): ConfigNube {
        val j = llamar("config")
        // The raw config is written to prefs before it is parsed. If aConfig throws, prefs already
        // hold the new JSON while config keeps the old value.
        prefs?.edit()
            ?.putString("nubeConfig", j.toString())?.apply()
        config = aConfig(j)
        return config!!
    }

    /** Alta de cuenta nueva. Devuelve true si el servidor pide verificar.
     *  Si el servidor entrega un token, esa sesión se cierra enseguida y
     *  no se guarda. */
    suspend fun registro(nombre: String, negocio: String, telefono: String,
                         correo: String, clave: String): Boolean {
        val j = llamar("registro", JSONObject()
            .put("nombre", nombre).put("negocio", negocio)
            .put("telefono", telefono).put("correo", correo)
            .put("clave", clave).put("dispositivo", dispositivo()))
        // When verification is needed, it returns before any token is looked at, so nothing is
        // stored.
        if (j.optBoolean("verificar")) return true
        // Logging out with the new token is best effort. runCatching keeps a failed "salir" from
        // making the sign-up fail.
        j.optString("token").takeIf { it.isNotEmpty() }?.let { nuevo ->
            runCatching { llamar("salir", JSONObject(), tokenUsar = nuevo) }
        }
        return false
    }

    /** Devuelve true si el servidor pide verificar. Si no, antes de guardar
     *  la sesión se olvidan los datos locales cuando cambia la cuenta, y
     *  luego se lanza el trabajo de fondo. */
    suspend fun entrar(correo: String, clave: String): Boolean {
        val j = llamar("entrar", JSONObject()
            .put("correo", correo).put("clave", clave)
            .put("dispositivo", dispositivo()))
        if (j.optBoolean("verificar")) return true
        // This must come before guardarSesion, which overwrites cuenta with the new account.
        // Otherwise the old account could not be compared.
        olvidarSiCambia(j)
        guardarSesion(j)
        // The background work is launched on Rt.fondo and not awaited, so entrar returns before it
        // finishes and its errors do not reach the caller.
        Rt.fondo.launch { entrarFondo() }
        return false
    }
    private const val CLAVE_CUENTA = "ultimaCuenta"   // a quién pertenece lo guardado (id cuenta | id vendedor)

    /** Entra con un proveedor social usando su token. */
    suspend fun entrarSocial(proveedor: String, idToken: String) {
        val datos = JSONObject().put("proveedor", proveedor).put("id_token", idToken)
            .put("dispositivo", dispositivo())
        // The reply must be a JSON object, or the cast throws and nothing is stored.
        val j = llamar("entrar_social", datos)
        // Runs before guardarSesion so the stored account key is compared before the new session
        // replaces the old one.
        olvidarSiCambia(j)
        guardarSesion(j)
        // Launched on Rt.fondo, so this call returns without waiting for trasLogin.
        Rt.fondo.launch { trasLogin() }
    }

    /** Verifica la cuenta con el código recibido por correo. */
    suspend fun verificar(correo: String, codigo: String) {
        val datos = JSONObject().put("correo", correo).put("codigo", codigo)
            .put("dispositivo", dispositivo())
        val j = llamar("verificar", datos)
        olvidarSiCambia(j)
        guardarSesion(j)
    }

    /**
     * Si la sesión que ahora se inicia es de otra cuenta que la guardada antes, o la cuenta
     * tiene vendedor, olvida los routers guardados. Luego recuerda la cuenta actual.
     */
    private fun olvidarSiCambia(j: JSONObject) {
        val cuenta = j.optJSONObject("cuenta") ?: return
        val id = cuenta.optInt("id")
        // Without a vendor the id becomes 0, so the key reads like "7|0".
        val idVendedor = cuenta.optJSONObject("vendedor")?.optInt("id") ?: 0
        val quien = "$id|$idVendedor"
        val anterior = prefs?.getString(CLAVE_CUENTA, null)
        // The first login on this device leaves no stored account, so it never counts as a change;
        // only a different stored "id|vendorId" does. Example: stored "7|0", new "7|3" differs.
        val cambio = anterior != null && anterior != quien
        val esPerfil = cuenta.optJSONObject("vendedor") != null
        // Accounts with a vendor always drop the saved routers, even when the same account logs in
        // again; other accounts drop them only on change.
        if (esPerfil || cambio) Rt.olvidarRouters()
        // Written after the check, so the comparison above still saw the previous account.
        prefs?.edit()?.putString(CLAVE_CUENTA, quien)?.apply()
    }

    /** Pide reenviar el código (registro o cambio de clave). Devuelve el mensaje del servidor. */
    suspend fun reenviar(correo: String, paraClave: Boolean = false): String {
        val datos = JSONObject().put("correo", correo)
            .put("para", if (paraClave) "clave" else "registro")
        val j = llamar("reenviar", datos)
        return j.optString("mensaje")
    }

    /** Cambia la clave con un código recibido por correo y guarda la sesión que devuelve. */
    suspend fun nuevaClave(correo: String, codigo: String, clave: String) {
        val datos = JSONObject().put("correo", correo).put("codigo", codigo).put("clave", clave)
            .put("dispositivo", dispositivo())
        val j = llamar("cambiar_clave_codigo", datos)
        olvidarSiCambia(j)
        guardarSesion(j)
    }

    /** Pide los datos frescos de la cuenta y, si vienen, la configuración. Solo actúa con sesión. */
    suspend fun refrescar() {
        if (!conSesion) return                                // sin sesión no hay a quién pedírselos
        val j = llamar("yo")
        guardarSesion(j)
        val nube = j.optJSONObject("config")
        if (nube != null) {
            config = aConfig(nube)
            // The config is kept as raw JSON text only when the server sent one.
            prefs?.edit()?.putString("nubeConfig", nube.toString())?.apply()
        }
    }

    /** Cambia el teléfono de la cuenta y vuelve a pedir sus datos. */
    suspend fun cambiarTelefono(telefono: String) {
        llamar("cuenta_telefono", JSONObject().put("telefono", telefono))
        refrescar()
    }

    /** Borra la cuenta de la nube y cierra la sesión aquí. Devuelve el mensaje del servidor. */
    suspend fun borrarCuenta(clave: String): String {
        val j = llamar("borrar_cuenta", JSONObject().put("clave", clave))
        val m = j.optString("mensaje")
        // The message is read first because the session is cleared before returning.
        borrarSesion()
        return m
    }

    /** Avisa al servidor del cierre, ignorando cualquier error, y borra la sesión aquí. */
    suspend fun salir() {
        // Any failure of the server call is swallowed so the local session is always cleared.
        runCatching { llamar("salir") }
        borrarSesion()
    }

    /** Igual que [salir]: intenta avisar al servidor y borra la sesión aquí de todos modos. */
    suspend fun salirLocal() {
        runCatching { llamar("salir") }
        borrarSesion()
    }

    // ── Canje por código/QR ───────────────────────────────────────────────
    /** Extrae el código PZ-XXXX-XXXX-XXXX de un texto (o QR). null si no encaja. */
    fun extraerCodigo(t: String): String? {
        val m = Regex("""PZ-?([A-Z0-9]{4})-?([A-Z0-9]{4})-?([A-Z0-9]{4})""",
            RegexOption.IGNORE_CASE)
            .find(t.replace(" ", "-")) ?: return null
        return tr("PZ-{0}-{1}-{2}", m.groupValues[1], m.groupValues[2],
            m.groupValues[3]).uppercase()
    }

    /** Canjea el código/QR. Devuelve el mensaje del backend; actualiza la sesión. */
    suspend fun canjear(textoOQr: String): String {
        val codigo = extraerCodigo(textoOQr)
            ?: throw NubeError(tr("Ese no es un código de licencia de PinZona (PZ-XXXX-XXXX-XXXX)."))
        val j = llamar("canjear", JSONObject().put("codigo", codigo))
        guardarSesion(j)
        return j.optString("mensaje")
    }

    /** Nombre del producto en Google Play para un plan+periodo
     *  (pz_{plan}_mes o pz_{plan}_anio). */
    fun productoPlay(plan: String, anual: Boolean) =
        "pz_" + plan + "_" + (if (anual) "anio" else "mes")

    /** Identificador de la cuenta para Google Play ("pz" + id, 0 sin cuenta). */
    fun cuentaPlay(): String = "pz" + (cuenta?.id ?: 0)

    /** Manda la compra de Google Play al backend y actualiza la sesión.
     *  Devuelve (activa, mensaje). */
    suspend fun playComprar(producto: String, token: String): Pair<Boolean, String> {
        val j = llamar("play_comprar", JSONObject()
            .put("producto", producto).put("token", token))
        guardarSesion(j)
        return Pair(j.optBoolean("activa"), j.optString("mensaje"))
    }

    /** No hay compras de Play pendientes que activar: siempre devuelve null. */
    suspend fun playActivarPendientes(): String? = null

    // ── Paywall: qué plan se quiere contratar y la prueba. ─────────────
    /** Plan a contratar desde el paywall de la app. */
    private val planAPagarState = mutableStateOf("pro")
    var planAPagar: String
        get() = planAPagarState.value
        set(v) { planAPagarState.value = v }

    /** Activa la prueba de la cuenta. Devuelve el mensaje del backend;
     *  actualiza la sesión. */
    suspend fun activarPrueba(): String {
        val j = llamar("prueba_activar")
        guardarSesion(j)
        return j.optString("mensaje")
    }

    // ── Control de cupo de fichas ────────────────────────────────────────
    /** ¿Se puede imprimir 'cantidad' fichas para este serial? Devuelve las
     *  fichas que QUEDAN en el periodo o -1 si no se pudo validar (sin sesión,
     *  sin límite o error del servidor). Luego intenta refrescar la sesión.
     *  Lanza NubeError solo si el error del servidor habla de las fichas.
     */
    suspend fun permisoFichas(serial: String, cantidad: Int): Int {
        if (!conSesion || cuenta?.estado?.fichasMes ?: -1 < 0) return -1 // sin cuenta/licencia → sin límite
        val quedan = try {
            val j = llamar("fichas_permiso", JSONObject()
                .put("serial", serial).put("cantidad", cantidad))
            j.optInt("quedan", -1)
        } catch (e: NubeError) {
            if (e.message?.contains("fichas") == true) throw e  // cupo excedido
            -1
        }
        runCatching { refrescar() }
        return quedan
    }

    /** Reporta un pago por transferencia. Si viene 'aprobado', refresca la
     *  sesión ahí mismo. Devuelve el mensaje ya formateado ("✅ ..." si se
     *  aprobó). */
    suspend fun reportarPago(anual: Boolean, metodo: String, referencia: String,
                             montoBs: Double, nota: String,
                             capturaDataUrl: String?,
                             plan: String = planAPagar,
                             // Datos del pago: quién envía, banco y
                             // teléfono del pago.
                             envia: String = "", banco: String = "",
                             telefono: String = ""): String {
        val j = llamar("pago_reportar", JSONObject()
            .put("plan", plan)
            .put("periodo", if (anual) "anio" else "mes")
            .put("metodo", metodo).put("referencia", referencia)
            .put("monto_bs", montoBs).put("nota", nota)
            .put("captura", capturaDataUrl ?: "")
            .put("v2", true)
            .put("envia", envia).put("banco", banco).put("telefono_pago", telefono))
        if (j.optBoolean("aprobado")) runCatching { refrescar() }
        return (if (j.optBoolean("aprobado")) "✅" else "") + j.optString("mensaje")
    }

    // ── Cobro en la APP vía Binance Pay ────────────────────────────────────
    /** Reporta un pago por Binance. Con 'orden' no vacía manda también la
     *  orden y el monto enviado. Si viene 'aprobado', refresca la sesión.
     *  Devuelve el resultado del backend. */
    suspend fun reportarPagoBinance(anual: Boolean, metodo: String,
                                    orden: String = "", montoEnviado: Double = 0.0,
                                    plan: String = planAPagar): ReportePago {
        val p = JSONObject().put("plan", plan)
            .put("periodo", if (anual) "anio" else "mes")
            .put("metodo", metodo).put("binance", true)
        if (orden.isNotBlank()) p.put("orden", orden).put("monto_enviado", montoEnviado)
        val j = llamar("pago_reportar", p)
        if (j.optBoolean("aprobado")) runCatching { refrescar() }
        return ReportePago(
            aprobado = j.optBoolean("aprobado"),
            esperando = j.optBoolean("esperando"),
            otroMonto = j.optBoolean("otro_monto"),
            id = j.optInt("pago_id"),
            mensaje = j.optString("mensaje"),
        )
    }

    // --- PAGOS ---

    /** Billetera de Binance que llega con los pendientes. Null si no vino ninguna. */
    var walletBinance by mutableStateOf<WalletBinance?>(null)
        private set

    suspend fun cotizar(anual: Boolean, metodo: String, plan: String = planAPagar): Cotizacion {
        // anual selects the "anio" period, otherwise "mes". The response is cast to JSONObject, so
        // any other result type throws ClassCastException.
        val j = llamar("pago_cotizar", JSONObject().put("plan", plan)
            .put("periodo", if (anual) "anio" else "mes").put("metodo", metodo))
        // Missing numeric fields come back as NaN from optDouble, except monto_usdt, which
        // defaults to 0.0. digitos defaults to 6 when absent.
        return Cotizacion(
            j.optDouble("monto_bs"), j.optDouble("monto_usd"), j.optDouble("tasa"),
            j.optInt("segundos"), j.optBoolean("auto"), j.optInt("digitos", 6), j.optDouble("monto_usdt", 0.0),
            j.optBoolean("binance")
        )
    }

    /** Reporta el pago para aprobación automática; el monto solo se manda si es mayor que cero. */
    suspend fun reportarPagoAuto(anual: Boolean, metodo: String, referencia: String,
                                 telefonoPago: String, montoEnviado: Double = 0.0,
                                 captura: String? = null, plan: String = planAPagar): ReportePago {
        // El teléfono se manda siempre como texto (puede ir vacío), nunca JSONObject.NULL.
        val d = JSONObject().put("plan", plan)
            .put("periodo", if (anual) "anio" else "mes").put("metodo", metodo)
            .put("referencia", referencia).put("telefono_pago", telefonoPago).put("auto", true)
            .put("captura", captura ?: "") // vacía si no hay captura
        // Zero or negative amounts leave monto_enviado out of the request entirely. Since 0.0 is
        // the default, this is also how "no amount" is expressed.
        if (montoEnviado > 0) d.put("monto_enviado", montoEnviado)
        val j = llamar("pago_reportar", d)
        // Si quedó aprobado se refresca de una vez; un fallo del refresco se ignora.
        if (j.optBoolean("aprobado")) runCatching { refrescar() }
        return ReportePago(
            j.optBoolean("aprobado"), j.optBoolean("esperando"), j.optBoolean("otro_monto"),
            j.optInt("pago_id"), j.optString("mensaje")
        )
    }

    /** Consulta el estado de un reporte de pago; si quedó aprobado, refresca. */
    suspend fun estadoPago(id: Int): Pair<String, String> {
        val j = llamar("pago_estado", JSONObject().put("id", id))
        val e = j.optString("estado", "pendiente")
        // The refresh runs only for the exact string "aprobado". Its failure is swallowed so the
        // state and message are still returned. A missing estado reads as "pendiente".
        if (e == "aprobado") runCatching { refrescar() }
        return e to j.optString("mensaje")
    }

    // --- PAGOS BINANCE ---

    suspend fun cobroRecibido(origen: String, titulo: String, texto: String, hora: Long): Boolean {
        val j = llamar("admin_cobro_recibido", JSONObject()
            .put("origen", origen).put("titulo", titulo).put("texto", texto).put("hora", hora))
        return j.optBoolean("pago")
    }

    suspend fun cobroLatido() { llamar("admin_cobro_latido") }

    suspend fun binancePendientes(): List<PagoBinance> {
        val j = llamar("admin_binance_pendientes")
        val ja = j.optJSONArray("pendientes") ?: JSONArray()
        val w = j.optJSONObject("wallet")
        // walletBinance is replaced on every call, so a response without "wallet" clears a
        // previously loaded wallet to null.
        walletBinance = w?.let { ww ->
            WalletBinance(ww.optString("nombre"), ww.optString("fin"), ww.optString("red"), ww.optDouble("min", 0.0))
        }
        // Each element is read with getJSONObject, so a non-object entry throws instead of being
        // skipped. recibido is cut to at most 16 characters, and the last field is true when
        // retiro_id is present and not JSON null.
        return (0 until ja.length()).map { ja.getJSONObject(it) }.map { b ->
            PagoBinance(b.optInt("id"), b.optDouble("monto"), b.optString("moneda"),
                b.optString("quien"), b.optString("nota"), b.optString("recibido").take(16),
                !b.isNull("retiro_id"))
        }
    }

    /** Marca los ids como retirados y devuelve el mensaje del servidor. */
    suspend fun binanceRetirar(ids: List<Int>): String =
        llamar("admin_binance_ajustes", JSONObject().put("retirar_ids", JSONArray(ids))).optString("mensaje")

    /** Clasifica un pago en la caja indicada. */
    suspend fun binanceClasificar(id: Int, caja: String) {
        // The endpoint takes a list of ids, so the single id is wrapped in a one-element array.
        llamar("admin_binance_clasificar", JSONObject().put("ids", JSONArray().put(id)).put("caja", caja))
    }

    /** Modo prueba de cobro para la cuenta de `correo`: con `bs` > 0 lo pone (paga ese
     *  monto por 2 horas); con bs = 0 lo quita. */
    suspend fun cobroPrueba(correo: String, bs: Double): String {
        val j = JSONObject().put("correo", correo).put("bs", bs)
        // The reply echoes the amount, and that echoed value is what the message shows.
        val r = llamar("admin_cobro_prueba", j)
        return if (bs > 0) tr("Modo prueba: esa cuenta paga {0} por 2 horas.", Fmt.bs(r.optDouble("bs")))
        else tr("Modo prueba quitado.")
    }

    // ──────────── Routers ────────────
    suspend fun routers(): List<RouterNube> {
        // A reply with no "routers" array gives an empty list instead of failing.
        val arr = llamar("routers").optJSONArray("routers") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { r ->
            val cred = r.optJSONObject("cred")
            RouterNube(
                id = r.optInt("id"),
                nombre = r.optString("nombre"),
                host = r.optString("host"),
                modelo = r.optString("modelo"),
                version = r.optString("version"),
                serial = r.optString("serial"),
                identidad = r.optString("identidad"),
                puerto = r.optInt("puerto", 8728).let { if (it > 0) it else 8728 },
                tunel = r.optString("tunel").takeIf { it != "null" } ?: "",
                usuario = cred?.optString("usuario") ?: "",
                clave = cred?.optString("clave") ?: "",
                admin = cred?.optString("admin") ?: "",
                claveAdmin = cred?.optString("claveAdmin") ?: "",
                vendedorId = if (r.isNull("vendedor_id")) null else r.optInt("vendedor_id"),
                vendedor = r.optString("vendedor").takeIf { it != "null" } ?: "",
            )
        }
    }

    /**
     * Datos de soporte del usuario de un router, por serial. Solo se pregunta con sesión
     * y cuando la cuenta no es de un vendedor; null si no hay datos.
     */
    suspend fun soporteUsuario(serial: String): UsuarioSoporte.Datos? {
        // Seller accounts never ask, so support data is only fetched for owner sessions.
        if (!conSesion || cuenta?.vendedor != null) return null
        val r = llamar("soporte_usuario", JSONObject().put("serial", serial).put("app", "pinzona"))
        if (!r.optBoolean("hay")) return null
        return UsuarioSoporte.Datos(
            usuario = r.optString("usuario"),
            grupo = r.optString("grupo"),
            politica = r.optString("politica_total").ifBlank { r.optString("politica") },
            direccion = r.optString("direccion"),
            clave = r.optString("clave"),
        )
    }

    /**
     * Pide el aviso del token del router. Devuelve el token solo si tiene 32 caracteres;
     * sin sesión o ante cualquier error devuelve null, sin errores ruidosos.
     */
    suspend fun avisoToken(serial: String, host: String): String? {
        if (!conSesion) return null
        // runCatching also swallows a failed cast or a failed call, so callers only ever see a
        // token or null.
        return runCatching {
            val r = llamar("aviso_router_token", JSONObject().put("serial", serial).put("host", host))
            // Any other length, including an empty token when the field is missing, gives null.
            r.optString("token").takeIf { it.length == 32 }
        }.getOrNull()
    }

    /**
     * Guarda/actualiza el router en la nube. `puerto`, `tunel`, `cred` y `zona` se
     * omiten a menos que vengan (la zona, además, solo si no está en blanco).
     */
    suspend fun guardarRouter(
        nombre: String, host: String, modelo: String, version: String,
        serial: String, identidad: String,
        puerto: Int? = null, tunel: String? = null, cred: Map<String, String>? = null,
        zona: String? = null,
    ) {
        if (!conSesion) return
        val j = JSONObject()
            .put("nombre", nombre).put("host", host).put("modelo", modelo)
            .put("version", version).put("serial", serial).put("identidad", identidad)
        // Each optional field is put only when given, so the server can tell "not sent" apart from
        // an explicit value.
        if (puerto != null) j.put("puerto", puerto)
        if (tunel != null) j.put("tunel", tunel)
        // A blank zone is left out rather than sent, so it does not overwrite a stored zone with
        // nothing.
        if (!zona.isNullOrBlank()) j.put("zona", zona)
        // JSONObject(Map) copies the entries as string fields under "cred".
        cred?.let { j.put("cred", JSONObject(it)) }
        llamar("router_guardar", j)
    }

    /**
     * Los vendedores de la cuenta, con sus routers, permisos y `hechos`, más el `max`
     * que devuelve el servidor (-1 si no viene).
     */
    suspend fun vendedores(): Pair<List<VendedorCuenta>, Int> {
        val r = llamar("vendedores")
        val arr = r.optJSONArray("vendedores") ?: JSONArray()
        val lista = (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { v -> VendedorCuenta(
                id = v.optInt("id"), nombre = v.optString("nombre"),
                usuario = v.optString("usuario"), activo = v.optBoolean("activo", true),
                // null si el servidor no manda la lista de routers.
                routers = v.optJSONArray("routers")?.let { ra -> (0 until ra.length()).map { ra.optInt(it) } },
                ultimoAcceso = v.optString("ultimo_acceso").takeIf { it.isNotBlank() && it != "null" },
                permisos = PermisosVendedor.de(v.optJSONObject("permisos")),
                hechos = v.optInt("hechos"),
            ) }
        // With no "max" in the reply the caller receives -1.
        return lista to r.optInt("max", -1)
    }

    suspend fun vendedorGuardar(
        id: Int?,
        nombre: String,
        usuario: String,
        clave: String,
        activo: Boolean,
        routers: List<Int>?,
        permisos: PermisosVendedor? = null,
    ) {
        val o = JSONObject().put("nombre", nombre).put("usuario", usuario).put("activo", activo)
            .put("routers", routers?.let { JSONArray(it) } ?: JSONObject.NULL)
        if (permisos != null) o.put("permisos", permisos.json())
        if (id != null) o.put("id", id)
        // Una clave vacía deja la actual sin cambios.
        if (clave.isNotEmpty()) o.put("clave", clave)
        llamar("vendedor_guardar", o)
    }

    /**
     * Returns 0 if the reply has no "cerradas".
     */
    suspend fun vendedoresCerrar(suspender: Boolean): Int =
        llamar("vendedores_cerrar", JSONObject().put("suspender", suspender)).optInt("cerradas")

    suspend fun vendedorBorrar(id: Int) {
        llamar("vendedor_borrar", JSONObject().put("id", id))
    }

    suspend fun borrarRouter(id: Int) {
        // Without a session this does nothing. No call is made and nothing is thrown.
        if (!conSesion) return
        llamar("router_borrar", JSONObject().put("id", id))
    }

    private fun aCuenta(j: JSONObject): Cuenta {
        val e = j.optJSONObject("estado") ?: JSONObject()
        val v = j.optJSONObject("vendedor")
        val vendedor = v?.let {
            val rr = it.optJSONArray("routers")
            VendedorNube(
                id = it.optInt("id"),
                nombre = it.optString("nombre"),
                routers = rr?.let { a -> (0 until a.length()).map { i -> a.optInt(i) } },
                permisos = PermisosVendedor.de(it.optJSONObject("permisos")),
                agregar = it.optBoolean("agregar"),
                hechos = it.optInt("hechos"),
            )
        }
        return Cuenta(
            id = j.optInt("id"),
            nombre = j.optString("nombre"),
            negocio = j.optString("negocio"),
            telefono = j.optString("telefono"),
            correo = j.optString("correo"),
            esAdmin = j.optBoolean("es_admin"),
            estado = EstadoCuenta(
                nivel = e.optString("nivel", "basica"),
                motivo = e.optString("motivo"),
                proHasta = e.optString("pro_hasta").takeIf { s -> s.isNotBlank() && s != "null" },
                diasRestantes = e.optInt("dias_restantes"),
                maxRouters = e.optInt("max_routers", 1),
                lanzamiento = e.optBoolean("lanzamiento"),
                plan = e.optString("plan", if (e.optString("nivel") == "pro") "pro" else "basica"),
                maxTelefonos = e.optInt("max_telefonos", 1),
                maxVendedores = e.optInt("max_vendedores", -1),
                fichasMes = e.optInt("fichas_mes", -1),
                fichasUsadas = e.optInt("fichas_usadas", 0),
                pruebaDisponible = e.optBoolean("prueba_disponible"),
                fundador = e.optBoolean("fundador"),
                precioAnioPro = e.optDouble("precio_anio_pro", 0.0),
                revisado = j.optLong("_revisado", System.currentTimeMillis()),
                planNombre = e.optString("plan_nombre"),
                avisoPlan = e.optString("aviso_plan"),
                planId = e.optString("plan_id"),
            ),
            banner = j.optJSONObject("banner")?.let { b ->
                val img = b.optString("img").takeIf { it.startsWith("https://") }
                img?.let { BannerNube(it, b.optString("link"), b.optString("v")) }
            },
            vendedor = vendedor,
        )
    }

    private fun aConfig(j: JSONObject): ConfigNube {
        val m = j.optJSONArray("metodos") ?: JSONArray()
        // Prefiere "planes_todos"; si no viene, usa "planes".
        val p = j.optJSONArray("planes_todos") ?: j.optJSONArray("planes") ?: JSONArray()
        return ConfigNube(
            lanzamiento = j.optBoolean("lanzamiento"),
            precioMes = j.optDouble("precio_mes", 5.0),
            precioAnio = j.optDouble("precio_anio", 45.0),
            tasa = j.optDouble("tasa", 0.0),
            diasPrueba = j.optInt("dias_prueba", 3),
            routersPro = j.optInt("routers_pro", 3),
            metodos = (0 until m.length()).map { m.getJSONObject(it) }.map {
                // optDouble returns NaN when the value is not a number, so the recharge falls back
                // to 0.0.
                MetodoPago(it.optString("id"), it.optString("nombre"), it.optString("moneda"), it.optString("datos"), it.optDouble("recargo", 0.0).takeIf { d -> !d.isNaN() } ?: 0.0)
            },
            planes = (0 until p.length()).map { p.getJSONObject(it) }.map {
                // getString throws if any element of "funciones" is not a string, and the whole
                // config read fails.
                val f = it.optJSONArray("funciones") ?: JSONArray()
                PlanNube(
                    id = it.optString("id"), nombre = it.optString("nombre"), precio = it.optString("precio"),
                    funciones = (0 until f.length()).map { i -> f.getString(i) },
                    precioMes = it.optDouble("precio_mes", 0.0), precioAnio = it.optDouble("precio_anio", 0.0),
                    nota = it.optString("nota"),
                )
            },
            whatsapp = j.optString("whatsapp"),
            negocioMes = j.optDouble("negocio_mes", 15.0),
            negocioAnio = j.optDouble("negocio_anio", 100.0),
            fichasBasica = j.optInt("fichas_basica", 50),
            ultraMes = j.optDouble("ultra_mes", 25.0),
            ultraAnio = j.optDouble("ultra_anio", 220.0),
            soporteWinbox = j.optJSONObject("soporte")?.optBoolean("winbox"),
            soporteSoloTunel = j.optJSONObject("soporte")?.optBoolean("solo_tunel"),
            banner = j.optJSONObject("banner")?.let { b ->
                val img = b.optString("img").takeIf { it.startsWith("https://") }
                img?.let { BannerNube(it, b.optString("link"), b.optString("v")) }
            },
            cobroAuto = j.optBoolean("cobro_auto", false),
            cobroDigitos = j.optInt("cobro_digitos", 6),
            binanceAuto = j.optBoolean("binance_auto", false),
        )
    }

    /**
     * retirado defaults to false when the caller leaves it out.
     */
    data class PagoBinance(
        val id: Int,
        val monto: Double,
        val moneda: String,
        val quien: String,
        val nota: String,
        val fecha: String,
        val retirado: Boolean = false
    )

    data class ReportePago(
        val aprobado: Boolean,
        val esperando: Boolean,
        val otroMonto: Boolean,
        val id: Int,
        val mensaje: String
    )

    data class WalletBinance(
        val nombre: String,
        val fin: String,
        val red: String,
        val min: Double
    )
}
