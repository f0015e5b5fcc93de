/*
 * Sends actions to the backend as HTTPS POST requests and maps the JSON that comes back into
 * account and configuration objects. Every request goes through llamar. It builds a body holding
 * the action name, the payload and, if one is available, a session token. That body is encrypted
 * and sent in a "_c" envelope. Replies are decrypted when they arrive wrapped the same way. Server
 * errors become exceptions. The public methods only build payloads for llamar, and the stored
 * token is the one state they share.
 */
package app.solvedor.pinzona.data

import android.content.Context
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Cliente del backend. Acá solo se llama y se muestra. Mantiene la sesión con el backend (token)
 *  para amarrar cada función a tu cuenta.
 *  Si la nube no responde o falla, lanza excepción. */
class Nube(private val ctx: Context) {
    /**
     * A null token means no session. In that case requests go out without a "token" field unless
     * the caller passes tokenUsar.
     */
    private var token: String? = null
    val conSesion: Boolean get() = token != null

    /**
     * Runs on the IO dispatcher and returns the decrypted reply. It throws on HTTP status 400 or
     * higher, on a body that is not JSON, and on any reply with an "error" key whose "ok" is not
     * true.
     */
    private suspend fun llamar(accion: String, datos: JSONObject = JSONObject(), tokenUsar: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // La URL se compone en tiempo de ejecución a partir de sus tres partes.
            val (a, b, c) = app.solvedor.pinzona.BuildConfig.NUBE_URL.split("|")
            // NUBE_URL must contain at least three "|"-separated parts, or the destructuring above
            // throws. The first three are joined with no separator, so "a|b|c" gives host "abc".
            val HOST = "$a$b$c"
            val url = "https://$HOST/nube.php"
            // Header con la versión del APK.
            val version = runCatching {
                // If the package lookup fails or versionName is null, the User-Agent reports
                // version "1".
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1"
            }.getOrDefault("1")
            // Each byte is '0' plus a random 0–9, so this is six ASCII digits such as "402917",
            // newly drawn for every request.
            val nada = java.security.SecureRandom().let { r -> ByteArray(6) { ('0'.code + r.nextInt(10)).toByte() }.toString(Charsets.US_ASCII) }
            val conn = (URL(url).openConnection() as HttpsURLConnection).apply {
                // The connect timeout is 12 s and the read timeout is 35 s. doOutput must be true
                // before outputStream can be written below.
                connectTimeout = 12_000; readTimeout = 35_000; doOutput = true
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "Pinzona/$version (Android)")
                setRequestProperty("X-Nada", nada)
            }
            // An explicit tokenUsar wins over the stored token. If both are null, the "token" key
            // is left out entirely rather than sent as null.
            val t = tokenUsar ?: token
            val cuerpo = JSONObject().apply {
                put("action", accion); put("payload", datos)
                if (t != null) put("token", t)
            }
            // Envuelve el cuerpo en JSON cifrado.
            val inner = cuerpo.toString()
            // Only the encrypted text travels. The plain action, payload and token never appear
            // unwrapped in the request body.
            val cifrado = app.solvedor.pinzona.Cripto.cifrar(inner)
            val envoltura = org.json.JSONObject().apply { put("_c", cifrado) }
            // String.toByteArray() with no argument encodes as UTF-8, which matches the declared
            // JSON content type.
            conn.outputStream.use { it.write(envoltura.toString().toByteArray()) }
            val code = conn.responseCode
            // errorStream can be null, and so can an absent inputStream. In that case resp becomes
            // "" instead of throwing here.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val resp = stream?.bufferedReader()?.readText().orEmpty()
            if (code >= 400) {
                // This takes the server's "error" text when the body is JSON. An HTML or empty
                // body on a 500 ends as "Error del servidor (500).".
                val msg = runCatching { org.json.JSONObject(resp).optString("error") }.getOrNull().orEmpty()
                throw Exception(msg.ifBlank { "Error del servidor ($code)." })
            }
            // Desenvuelve la respuesta cifrada (si viene). Si no viene cifrada, la lee directo.
            val envResp = org.json.JSONObject(resp)
            // Only a reply carrying "_c" is decrypted. Any other JSON is used as is.
            val resultado = if (envResp.has("_c"))
                org.json.JSONObject(app.solvedor.pinzona.Cripto.descifrar(envResp.getString("_c")))
            else envResp
            // A reply with "ok" false but no "error" key does not throw; it is returned for the
            // caller to inspect.
            if (!resultado.optBoolean("ok") && resultado.has("error")) throw Exception(resultado.getString("error"))
            resultado
        }

    /**
     * The "id" key is sent only when id is non-null. A null routers list is sent as JSON null,
     * while an empty list is sent as [], so the two stay distinguishable.
     */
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
     * Returns the server's "cerradas" count, or 0 if the key is missing.
     */
    suspend fun vendedoresCerrar(suspender: Boolean): Int =
        llamar("vendedores_cerrar", JSONObject().put("suspender", suspender)).optInt("cerradas")

    suspend fun vendedorBorrar(id: Int) {
        llamar("vendedor_borrar", JSONObject().put("id", id))
    }

    /**
     * Without a session this returns silently without contacting the server. The other methods
     * still send their request.
     */
    suspend fun borrarRouter(id: Int) {
        if (!conSesion) return
        llamar("router_borrar", JSONObject().put("id", id))
    }

    /**
     * Missing "estado" reads as an empty object, so every field falls back to its default. A
     * missing "vendedor" gives a null vendedor.
     */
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
                puedeAgregar = it.optBoolean("agregar"),
                fichasHechas = it.optInt("hechos"),
            )
        }
        // proHasta becomes null for a blank value or the literal text "null". When "plan" is
        // absent, it is "pro" only if nivel is "pro", otherwise "basica". maxVendedores and
        // fichasMes default to -1. revisado is read from the top-level "_revisado", not from
        // "estado", and falls back to the current time.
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

    /**
     * Every absent key takes the literal default shown, such as 5.0 for precioMes or 3 for
     * diasPrueba.
     */
    private fun aConfig(j: JSONObject): ConfigNube {
        val m = j.optJSONArray("metodos") ?: JSONArray()
        // Prefiere "planes_todos"; si no viene, usa "planes".
        val p = j.optJSONArray("planes_todos") ?: j.optJSONArray("planes") ?: JSONArray()
        // Each element of "metodos" or "planes" must be a JSON object; getJSONObject throws
        // otherwise, failing the whole mapping. winbox and soloTunel are null when "soporte" is
        // missing, but false when it exists without the key.
        return ConfigNube(
            lanzamiento = j.optBoolean("lanzamiento"),
            precioMes = j.optDouble("precio_mes", 5.0),
            precioAnio = j.optDouble("precio_anio", 45.0),
            tasa = j.optDouble("tasa", 0.0),
            diasPrueba = j.optInt("dias_prueba", 3),
            routersPro = j.optInt("routers_pro", 3),
            metodos = (0 until m.length()).map { m.getJSONObject(it) }.map {
                // A recargo that parses to NaN is replaced by 0.0, as is a missing one.
                MetodoPago(it.optString("id"), it.optString("nombre"), it.optString("moneda"), it.optString("datos"), it.optDouble("recargo", 0.0).takeIf { d -> !d.isNaN() } ?: 0.0)
            },
            planes = (0 until p.length()).map { p.getJSONObject(it) }.map {
                // A plan without "funciones" gets an empty list instead of failing.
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
            winbox = j.optJSONObject("soporte")?.optBoolean("winbox"),
            soloTunel = j.optJSONObject("soporte")?.optBoolean("solo_tunel"),
            banner = j.optJSONObject("banner")?.let { b ->
                val img = b.optString("img").takeIf { it.startsWith("https://") }
                // The same https-only banner rule as in aCuenta applies here.
                img?.let { BannerNube(it, b.optString("link"), b.optString("v")) }
            },
            cobroAuto = j.optBoolean("cobro_auto", false),
            cobroDigitos = j.optInt("cobro_digitos", 6),
            binanceAuto = j.optBoolean("binance_auto", false),
        )
    }
}
