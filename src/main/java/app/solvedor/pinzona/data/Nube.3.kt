package app.solvedor.pinzona.data

import android.content.SharedPreferences
import kotlinx.coroutines.launch
import org.json.JSONObject

object Nube {
    private var prefs: SharedPreferences? = null
    private const val CLAVE_CUENTA = "ultimaCuenta"   // a quién pertenece lo guardado (id cuenta | id vendedor)

    /** Entra con un proveedor social usando su token. */
    suspend fun entrarSocial(proveedor: String, idToken: String) {
        val datos = JSONObject().put("proveedor", proveedor).put("id_token", idToken)
            .put("dispositivo", dispositivo())
        // The reply must be a JSON object, or the cast throws and nothing is stored.
        val j = llamar("entrar_social", datos) as JSONObject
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
        val j = llamar("verificar", datos) as JSONObject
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
        val j = llamar("reenviar", datos) as JSONObject
        return j.optString("mensaje")
    }

    /** Cambia la clave con un código recibido por correo y guarda la sesión que devuelve. */
    suspend fun nuevaClave(correo: String, codigo: String, clave: String) {
        val datos = JSONObject().put("correo", correo).put("codigo", codigo).put("clave", clave)
            .put("dispositivo", dispositivo())
        val j = llamar("cambiar_clave_codigo", datos) as JSONObject
        guardarSesion(j)
    }

    /** Pide los datos frescos de la cuenta y, si vienen, la configuración. Solo actúa con sesión. */
    suspend fun refrescar() {
        if (!conSesion) return                                // sin sesión no hay a quién pedírselos
        val j = llamar("yo") as JSONObject
        guardarSesion(j)
        val nube = j.optJSONObject("config")
        if (nube != null) {
            setConfig(aConfig(nube))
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
        val j = llamar("borrar_cuenta", JSONObject().put("clave", clave)) as JSONObject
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

}
