package app.solvedor.pinzona.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de la nube: sesión, configuración y chat de soporte.
 */
object Nube {

    /** Mensaje del chat de soporte. */
    class MsgSoporte(
        val id: Int,
        val deElla: Boolean,
        val texto: String,
        val tipo: String?,
        val nombre: String?,
        val peso: Int,
        val hayArchivo: Boolean,
        val creado: String,
        val leido: Boolean,
        val trad: String? = null,
        val tradIdioma: String? = null,
    )

    private var token = ""
    var cuenta: Cuenta? = null
        private set
    var config = ConfigNube()
        private set
    private var prefs: SharedPreferences? = null

    /** Mensajes del soporte aún sin leer. Se actualiza al consultar los
     *  pendientes y al pedir el chat. */
    var soporteSinLeer = 0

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
        return config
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
}
