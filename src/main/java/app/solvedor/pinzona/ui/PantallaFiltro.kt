package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.solvedor.pinzona.data.Filtro
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Monitoreo
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Filtro de páginas (PinZona Master): páginas bloqueadas, siempre o por horario, y páginas libres sin ficha con su tiempo. */
@Composable
fun PantallaFiltro() {
    val scope = rememberCoroutineScope()
    val estado = remember { mutableStateOf<Filtro.Estado?>(null) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val trabajando = remember { mutableStateOf(false) }
    val sitio = remember { mutableStateOf("") }
    val libre = remember { mutableStateOf("") }
    val conHorario = remember { mutableStateOf(false) }
    val desde = remember { mutableStateOf("") }
    val hasta = remember { mutableStateOf("") }
    val minutos = remember { mutableStateOf("") }
    val espera = remember { mutableStateOf(24) }
    // Keyed on the router id, so picking another router reads its filter again. Nothing is read
    // while no router is chosen.
    LaunchedEffect(Rt.cfg?.id) { if (Rt.cfg != null) leerFiltro(estado, minutos, msj) }

    Pagina {
        Titulo("Filtro de páginas", "Bloquea páginas en tu WiFi, siempre o en un horario, y deja otras abiertas sin ficha.")
        // When Master is blocked or no router is set, the screen stops after the title and neither
        // section is shown.
        if (BloqueoMaster("filtro")) return@Pagina
        if (NecesitaRouter()) return@Pagina
        msj.value?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(bottom = 10.dp)) }
        val e = estado.value
        Seccion("Páginas bloqueadas")
        Tarjeta(Modifier.fillMaxWidth()) {
            if (e == null) Cargando() else PantallaFiltroContenido(e, scope, sitio, trabajando, conHorario, desde, hasta, msj, estado, minutos)(this)
        }
        Seccion("Páginas libres")
        Tarjeta(Modifier.fillMaxWidth()) {
            if (e == null) Cargando() else PantallaFiltroLibres(e, scope, libre, trabajando, msj, estado, minutos, espera)(this)
        }
    }
}

/** Gasta un uso de la prueba de Master, corre [f] en el router, muestra [ok] o el error y vuelve a leer el filtro. */
internal fun CoroutineScope.hacer(
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>, e: MutableState<Filtro.Estado?>,
    minutos: MutableState<String>, ok: String, f: (RouterOsApi) -> Unit,
) {
    val c = Rt.cfg ?: return
    // The busy flag is set and the old message cleared before launching, so every button is
    // disabled at once.
    trabajando.value = true; msj.value = null
    launch {
        msj.value = runCatching {
            // The Master use is spent first. If gastar throws, the router action is never run and
            // its error becomes the message.
            Master.gastar("filtro")
            Rt.con(c) { _, api -> f(api) }
            ok to Tipo.OK
        }.getOrElse { Rt.mensaje(it).ifBlank { "No se pudo." } to Tipo.MAL }
        // The filter is read again even after a failure, so the screen shows what the router
        // really holds.
        leerFiltro(e, minutos, msj)
        trabajando.value = false
    }
}

/** Lee el filtro del router elegido; los minutos de la prueba («30m», «1h») van al campo en minutos. */
private suspend fun leerFiltro(e: MutableState<Filtro.Estado?>, minutos: MutableState<String>, msj: MutableState<Pair<String, Tipo>?>) {
    val c = Rt.cfg ?: return
    runCatching { Rt.con(c) { _, api -> Filtro.estado(api) } }
        .onSuccess { s -> e.value = s; minutos.value = Monitoreo.duracionRos(s.pruebaMinutos)?.toMinutes()?.toString().orEmpty() }
        .onFailure { if (it is CancellationException) throw it; if (e.value == null) msj.value = Rt.mensaje(it) to Tipo.MAL }
}
