package app.solvedor.pinzona.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Traspasos de routers entre cuentas: ver el destino, pedir, responder y cancelar.
 */
object Traspasos {

    var base: String = System.getProperty("pz.api")
        ?: "https://servicio.example/api/?a="

    var recibidos by mutableStateOf<List<Recibido>>(emptyList())
    var enviados  by mutableStateOf<List<Enviado>>(emptyList())

    /** Resultado del último guardarTarjeta que salió bien. */
    var ultimaTarjeta by mutableStateOf<Any?>(null)

    /** Guarda las filas de datos de un router; lo que devuelve queda en [ultimaTarjeta]. */
    var guardarTarjeta: ((List<Pair<String, String>>, serial: String) -> Any?)? = null

    /** Texto uniforme de "dónde quedó". */
    var dondeQuedoTarjeta = "Te guardamos los datos de tu router (con sus claves) en tu galería, carpeta PinZona."

    /** Aviso a mostrar aparte (el primer traspaso recibido que aún no se vio). */
    var aviso by mutableStateOf<Recibido?>(null)

    /**
     * Kept only in memory, so seen ids are forgotten when the process restarts.
     */
    private val vistos = mutableSetOf<Int>()

    /** Se corre antes de mandar un router: por defecto lo sube y sincroniza los routers. */
    var subirAntes: suspend (RouterConfig) -> Unit = { cfg ->
        runCatching { Rt.subirRouter(cfg) }
        runCatching { Rt.sincronizarRouters() }
    }

    /** Trae tus routers cuando aceptaste uno, para que te salga el nuevo. */
    var traerRouters: suspend () -> Unit = { runCatching { Rt.sincronizarRouters() } }

    private fun JSONObject.router(cfg: RouterConfig): JSONObject = this
        .put("serial", cfg.serial).put("host", cfg.host)

    private suspend fun llamar(accion: String, datos: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val c = java.net.URL(base + accion).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.connectTimeout = 15000; c.readTimeout = 15000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        Nube.tokenParaReporte()?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(datos.toString().toByteArray(Charsets.UTF_8)) }

        val code = c.responseCode
        // The error body is read for codes of 400 and up, so the server's JSON "error" text can
        // reach the Falla below; a missing stream gives an empty string, which then fails in
        // JSONObject.
        val resp = (if (code >= 400) c.errorStream else c.inputStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        // A body starting with "<" is taken as an HTML error page and turned into a readable Falla
        // before JSON parsing can throw.
        if (resp.trimStart().startsWith("<"))
            throw Falla("No pude conectar (error del servidor).")
        val j = JSONObject(resp)
        if (code >= 400) throw Falla(j.optString("error", "Error"))
        j
    }

    /** Verifica a quién se lo mandás. */
    suspend fun ver(c: RouterConfig, destino: String): Destino {
        val j = llamar("router_pasar_ver", JSONObject().router(c).put("destino", destino.trim()))
        val a = j.getJSONObject("ver").getJSONObject("a")
        return Destino(a.optString("nombre"), a.optString("negocio"), a.optBoolean("tiene_cuenta"))
    }

    /** Manda el traspaso. [quedarmeComoTecnico]: queda como técnico tuyo. */
    suspend fun pedir(
        c: RouterConfig, destino: String, quedarmeComoTecnico: Boolean,
        datos: List<Pair<String, String>>? = null,
        enCamino: Boolean = false
    ): String {
        // Salvo "en el camino", se corre subirAntes antes de mandar; "en el camino"
        // manda el router completo (con sus credenciales) en el pedido.
        if (!enCamino) subirAntes(c)
        val d = JSONObject().router(c).put("destino", destino.trim())
            .put("copia", if (quedarmeComoTecnico) 1 else 0)
        // Only in this mode do the credentials travel inside the request, since subirAntes was
        // skipped.
        if (enCamino) d.put("router", JSONObject()
            .put("serial", c.serial).put("host", c.host).put("puerto", c.puerto)
            .put("nombre", c.nombre).put("modelo", c.modelo)
            .put("version", c.version).put("identidad", c.identidad)
            .put("cred", JSONObject().put("usuario", c.usuario)
                .put("clave", c.clave).put("admin", c.admin)
                .put("claveAdmin", c.claveAdmin)))
        datos?.let { lista -> d.put("datos", JSONArray(lista.map { (k, v) -> JSONArray(listOf(k, v)) })) }
        val j = llamar("router_pasar_pedir", d)
        val aviso = j.optString("mensaje"); revisar()
        return aviso
    }

    suspend fun revisar() {
        // Without a session, or for an account with a vendedor, both lists are emptied without
        // calling the server.
        if (!Nube.conSesion || Nube.cuenta?.vendedor != null) { recibidos = emptyList(); enviados = emptyList(); return }
        val j = llamar("router_traspasos", JSONObject())
        val r = j.optJSONArray("recibidos"); val e = j.optJSONArray("enviados")
        recibidos = (0 until (r?.length() ?: 0)).map { r!!.getJSONObject(it) }.map { o ->
            Recibido(o.optInt("id"), o.optString("router"), o.optString("de_nombre"),
                o.optString("de_negocio"), o.optInt("copia") == 1)
        }
        enviados = (0 until (e?.length() ?: 0)).map { e!!.getJSONObject(it) }.map { o ->
            val per = o.optString("a_nombre").let { if (it.isNotBlank() && it != "null") it else o.optString("a_correo") }
            Enviado(o.optInt("id"), o.optString("router"), per)
        }
        // Only one notice is shown at a time, and it is replaced only after visto clears it; ids
        // in vistos never come back as a notice for the life of this object.
        if (aviso == null) aviso = recibidos.firstOrNull { it.id !in vistos }
    }

    fun visto(r: Recibido) { vistos += r.id; if (aviso?.id == r.id) aviso = null }

    /** Aprueba o rechaza un traspaso recibido. */
    suspend fun responder(r: Recibido, aceptar: Boolean): String {
        val j = llamar("router_traspaso_responder",
            JSONObject().put("id", r.id).put("aceptar", if (aceptar) 1 else 0))
        var aviso = j.optString("mensaje")

        // Guarda la tarjeta del router con guardarTarjeta para que no se pierdan los datos.
        val tarjetaArr = j.optJSONArray("tarjeta")
        if (tarjetaArr != null) {
            // Rows that are not arrays are dropped, and missing cells become empty strings, so
            // [["a","b"],5] gives [("a","b")].
            val tarjeta = (0 until tarjetaArr.length()).mapNotNull { tarjetaArr.optJSONArray(it) }
                .map { it.optString(0) to it.optString(1) }
            val g = guardarTarjeta
            if (tarjeta.isNotEmpty() && g != null) {
                // A failure or a null result from guardarTarjeta is swallowed, so the response
                // still succeeds; only a non-null result updates ultimaTarjeta and adds the
                // location text.
                val guardado = runCatching { g(tarjeta, j.optString("router", r.router)) }.getOrNull()
                if (guardado != null) { ultimaTarjeta = guardado; aviso += " $dondeQuedoTarjeta" }
            }
        }

        // Marked as seen before revisar runs, so the same transfer is not raised again as the
        // notice.
        visto(r)
        // Aceptado: trae tu lista para que te aparezca el router recibido.
        if (aceptar) traerRouters()
        revisar()
        return aviso
    }

    suspend fun cancelar(e: Enviado): String {
        val j = llamar("router_traspaso_cancelar", JSONObject().put("id", e.id))
        val aviso = j.optString("mensaje"); revisar()
        return aviso
    }

    class Falla(m: String) : Exception(m)

    data class Destino(val nombre: String, val negocio: String, val tieneCuenta: Boolean)
    data class Recibido(val id: Int, val router: String, val deNombre: String, val deNegocio: String, val copia: Boolean)
    data class Enviado(val id: Int, val router: String, val a: String)
}
