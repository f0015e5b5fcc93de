package app.solvedor.pinzona.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Velocidad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pantalla **Velocidad**.
 *
 * El panel lee el estado desde el router y lo presenta; la lógica vive en el
 * nodo [Velocidad].
 */
@Composable
fun PantallaVelocidad() {
    // Null means no read has succeeded yet.
    var e by remember { mutableStateOf<Velocidad.Estado?>(null) }

    var msj by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    var trabajando by remember { mutableStateOf(false) }
    var busca by remember { mutableStateOf("") }

    /** Diálogos. */
    var editar by remember { mutableStateOf<Velocidad.Equipo?>(null) }

    var grupoNuevo by remember { mutableStateOf(false) }
    var grupoEditar by remember { mutableStateOf<Velocidad.Grupo?>(null) }
    var quitarGrupo by remember { mutableStateOf<Velocidad.Grupo?>(null) }

    // Lee el estado del router; si falla y aún no hay estado, muestra el error y conserva el anterior.
    suspend fun leerYa() {
        e = runCatching {
            // The read runs on Dispatchers.IO so the router call does not block the UI thread; use
            // closes the API handle even if Velocidad.leer throws.
            withContext(Dispatchers.IO) { Rt.abrirApi(Rt.cfg!!).use(Velocidad::leer) }
        }.getOrElse {
            // Errors are shown only before the first successful read; once a state exists, a
            // failed refresh keeps the previous value silently.
            if (e == null) msj = Rt.mensaje(it) to Tipo.MAL
            e
        }
    }
}
