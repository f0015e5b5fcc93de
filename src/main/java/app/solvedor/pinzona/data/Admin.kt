package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Acceso a la API del router con la cuenta del admin. */
object Admin {

    val hayClave: Boolean get() = Rt.cfg?.claveAdmin?.isNotBlank() == true

    /** Abre la API del router con el usuario y la clave dados (por defecto los
     *  del admin guardados), ejecuta [f] en IO y la cierra al terminar. */
    suspend fun <T> con(
        usuario: String? = null,
        clave: String? = null,
        f: (RouterOsApi) -> T,
    ): T = withContext(Dispatchers.IO) {
        val c = Rt.cfg ?: throw Exception("Primero conecta un router.")
        // A blank stored user name falls back to "admin".
        val u = usuario ?: c.admin.ifBlank { "admin" }
        // A blank stored password counts as missing, so the call fails rather than logging in with
        // an empty one.
        val k = clave ?: c.claveAdmin.ifBlank { null }
            ?: throw Exception("Hace falta la clave del admin del router.")
        // use closes the API even when f throws.
        Rt.abrirApi(c.copy(usuario = u, clave = k)).use(f)
    }
}
