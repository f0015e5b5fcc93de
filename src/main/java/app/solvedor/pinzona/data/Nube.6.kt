package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.UsuarioSoporte
import org.json.JSONArray
import org.json.JSONObject

object Nube {

    /** Modo prueba de cobro para la cuenta de `correo`: con `bs` > 0 lo pone (paga ese
     *  monto por 2 horas); con bs = 0 lo quita. */
    suspend fun cobroPrueba(correo: String, bs: Double): String {
        val j = JSONObject().put("correo", correo).put("bs", bs)
        // The reply echoes the amount, and that echoed value is what the message shows.
        val r = llamar("admin_cobro_prueba", j) as JSONObject
        return if (bs > 0) tr("Modo prueba: esa cuenta paga {0} por 2 horas.", Fmt.bs(r.optDouble("bs")))
        else tr("Modo prueba quitado.")
    }

    // ──────────── Routers ────────────
    suspend fun routers(): List<RouterNube> {
        // A reply with no "routers" array gives an empty list instead of failing.
        val arr = (llamar("routers") as JSONObject).optJSONArray("routers") ?: JSONArray()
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
                credUsuario = cred?.optString("usuario") ?: "",
                credClave = cred?.optString("clave") ?: "",
                credAdmin = cred?.optString("admin") ?: "",
                credClaveAdmin = cred?.optString("claveAdmin") ?: "",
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
        val r = llamar("soporte_usuario", JSONObject().put("serial", serial).put("app", "pinzona")) as JSONObject
        if (!r.optBoolean("hay")) return null
        return UsuarioSoporte.Datos(
            usuario = r.optString("usuario"),
            grupo = r.optString("grupo"),
            profileTotal = r.optString("politica_total").ifBlank { r.optString("politica") },
            ipAdreess = r.optString("direccion"),
            password = r.optString("clave"),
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
            val r = llamar("aviso_router_token", JSONObject().put("serial", serial).put("host", host)) as JSONObject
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
        val r = llamar("vendedores") as JSONObject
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

}
