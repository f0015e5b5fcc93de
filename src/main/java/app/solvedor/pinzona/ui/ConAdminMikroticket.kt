package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.Mikroticket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Abre la API del router con el usuario y la clave de administrador escritos y le pasa un Mikroticket a f.
internal fun conAdminMikroticket(
    cfg: RouterConfig?, scope: CoroutineScope, error: MutableState<String?>,
    admin: MutableState<String>, clave: MutableState<String>, trabajando: MutableState<String?>,
    f: (Mikroticket) -> Unit
) {
    if (cfg == null) { trabajando.value = null; return }
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                // Only the user and key are swapped in. The user is trimmed and the key is kept
                // exactly as typed.
                val c = cfg.copy(usuario = admin.value.trim(), clave = clave.value)
                // use closes the API connection even when f throws.
                Rt.abrirApi(c).use { f(Mikroticket(it)) }
            }
        } catch (e: Exception) {
            // Any failure, including a failed backup, ends up here as the message on screen.
            error.value = e.message
        } finally {
            // Runs on success and on error alike, so the busy indicator always clears.
            trabajando.value = null
        }
    }
}
