package app.solvedor.pinzona.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import app.solvedor.pinzona.data.Extras
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.prepararWinboxCuerpo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Winbox: cada router guardado se abre en Winbox ya con su usuario y clave; arriba, buscar la Winbox nueva. */
@Composable
fun PantallaWinbox() = Pagina {
    val scope = rememberCoroutineScope()
    val trabajando = remember { mutableStateOf<String?>(null) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    // Read once when the screen opens. revisarWinbox refreshes it after a check.
    val version = remember { mutableStateOf(Extras.versionWinbox) }
    Titulo("Winbox", version.value?.let { "Winbox $it" } ?: "Se baja de MikroTik la primera vez que la abres.") {
        with(BotonBuscarActualizacionWinbox(scope, trabajando, version, msj)) { invoke() }
    }
    // The title and its update button stay visible even when this page is blocked.
    if (BloqueoMaster("winbox")) return@Pagina
    trabajando.value?.let { Cargando(it) }
    msj.value?.let { (t, tipo) -> Aviso(t, tipo) }
    if (Rt.routers.isEmpty()) Aviso("Agrega tu router en Routers y aparecerá aquí.")
    else Tarjeta(padding = 0.dp) { with(PantallaWinboxRouterRow(scope, trabajando, msj, version)) { Content() } }
}

/** Busca la última Winbox en la página de MikroTik y, si es otra, la baja y revisa su huella. */
suspend fun revisarWinbox(version: MutableState<String?>, msj: MutableState<Pair<String, Tipo>?>, trabajando: MutableState<String?>) {
    // The download and fingerprint check run on the IO dispatcher. A failure without a message
    // shows "No se pudo".
    msj.value = runCatching { withContext(Dispatchers.IO) { prepararWinboxCuerpo(true) } }
        .fold({ "Winbox $it está al día." to Tipo.OK }, { (it.message ?: "No se pudo") to Tipo.MAL })
    // The busy text is cleared here on both outcomes, so the caller is the one that sets it. The
    // version is read again even after a failure.
    trabajando.value = null
    version.value = Extras.versionWinbox
}
