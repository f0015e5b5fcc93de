package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Monitoreo
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * SALUD DEL ROUTER: cómo está ahora (encendido, procesador, temperatura, voltaje), los apagones y
 * las caídas del internet que anota el propio router, y la velocidad medida cada día.
 */
@Composable
fun PantallaSalud() {
    if (NecesitaRouter()) return
    val c = Rt.cfg ?: return
    val scope = rememberCoroutineScope()
    val cargando = remember { mutableStateOf(false) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    // Keyed on the router id, so the history of a previous router isn't shown for the new one.
    val reg = remember(c.id) { mutableStateOf<Monitoreo.Registro?>(null) }
    val midiendo = remember { mutableStateOf<String?>(null) }
    val velocidades = remember(c.id) { mutableStateOf(Monitoreo.velocidades(c.id)) }
    LaunchedEffect(c.id) { leer(scope, cargando, reg, msj) }
    // SaludRouter is shared, so its data is shown only when it was read from this router. After a
    // switch the cards stay empty until leer finishes.
    val s = SaludRouter.salud.takeIf { SaludRouter.de == c.id }
    Pagina {
        Titulo("Salud del router", "Cómo está ${c.nombre} y cómo se porta el internet de tu proveedor.") {
            PantallaSaludTitulo(scope, cargando, reg, msj)
        }
        msj.value?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(bottom = 12.dp)) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Tarjeta(Modifier.weight(1f)) { PantallaSaludEncendido(s) }
            Tarjeta(Modifier.weight(1f)) { PantallaSaludProcesador(s) }
            // La más alta de las dos, como en los avisos de la salud.
            Tarjeta(Modifier.weight(1f)) { PantallaSaludTemperatura(listOfNotNull(s?.temperatura, s?.cpuTemp).maxOrNull()) }
            Tarjeta(Modifier.weight(1f)) { PantallaSaludVoltaje(s) }
        }
        // The sections below appear only after a successful read. If the read fails, only the
        // error shows.
        val r = reg.value ?: return@Pagina
        Seccion("Apagones", "Lo anota el router, aunque esta PC esté apagada.")
        Tarjeta(Modifier.fillMaxWidth()) {
            if (!r.instalado) PantallaSaludBoton(scope, cargando, msj, reg)(this)
            else {
                PantallaSaludRegistro(r, Monitoreo.horasSinLuz(r.apagones))(this)
                Boton2("Quitar el registro", Icons.Filled.Delete, Modifier.padding(top = 10.dp), Pz.red, !cargando.value) {
                    hacer(scope, cargando, msj, reg, "Listo: el router ya no anota nada.") { Monitoreo.quitar(it) }
                }
            }
        }
        Seccion("Internet del proveedor, día por día", "Caídas, paquetes perdidos en la prueba de cada hora y la velocidad medida.")
        Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A non-null midiendo acts as both the busy flag and the spinner text.
            Boton("Medir la velocidad de hoy", Icons.Filled.Speed, enabled = midiendo.value == null) {
                midiendo.value = "Midiendo…"
                scope.launch { medirVelocidad(midiendo, c.id, velocidades, msj) }
            }
            midiendo.value?.let { Cargando(it, Modifier.padding(start = 12.dp)) }
        }
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) { ContenidoTarjetaDias(Monitoreo.porDia(r, velocidades.value)) }
    }
}

/** Lee la salud y los historiales del router: la salud queda en [SaludRouter], los historiales en [reg]. */
internal fun leer(
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    reg: MutableState<Monitoreo.Registro?>,
    msj: MutableState<Pair<String, Tipo>?>,
) {
    val c = Rt.cfg ?: return
    cargando.value = true
    scope.launch {
        try {
            // Health and history are read over one connection. A failure sets neither.
            val (s, r) = Rt.con(c) { _, api -> Monitoreo.salud(api) to Monitoreo.leer(api) }
            SaludRouter.salud = s; SaludRouter.de = c.id
            reg.value = r
        } catch (x: Exception) { msj.value = Rt.mensaje(x) to Tipo.MAL }
        cargando.value = false
    }
}

/** Corre [f] en el router, muestra [ok] o el error y vuelve a leer los historiales. */
internal fun hacer(
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    msj: MutableState<Pair<String, Tipo>?>,
    reg: MutableState<Monitoreo.Registro?>,
    ok: String,
    f: (RouterOsApi) -> Unit,
) {
    val c = Rt.cfg ?: return
    cargando.value = true; msj.value = null
    scope.launch {
        try {
            // The history is read again on the same connection after f, so the screen shows the
            // router's state after the change.
            reg.value = Rt.con(c) { _, api -> f(api); Monitoreo.leer(api) }
            msj.value = ok to Tipo.OK
        } catch (x: Exception) { msj.value = Rt.mensaje(x) to Tipo.MAL }
        cargando.value = false
    }
}
