/*
 * Builds the router alerts screen, where the user picks which events the router reports, turns the
 * alerts on, saves or turns them off, and sees the WhatsApp card and the latest alerts.
 * PantallaAlertas keeps every piece of screen state in remembered MutableState values and passes
 * the same holders to leer, instalar and TarjetaInterruptoresAvisos, so a change made by any of
 * them recomposes the screen. leer runs on entry and whenever the selected router's id changes,
 * and again after each install attempt. It fills the state, copies saved options into the
 * switches, and reports read failures through msj. instalar flips trabajando on and off around its
 * work, which disables the controls meanwhile.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Alertas
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws the card with the three switches and the action row for an already-read Estado. It gets
 * the shared state holders from PantallaAlertas so that switch changes and button actions reach
 * the same state that leer and instalar update.
 */
private class TarjetaInterruptoresAvisos(
    private val estado: Alertas.Estado,
    private val caida: MutableState<Boolean>,
    private val trabajando: MutableState<Boolean>,
    private val reinicio: MutableState<Boolean>,
    private val login: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val estadoState: MutableState<Alertas.Estado?>,
    private val ultimas: MutableState<List<Alertas.Alerta>?>,
    private val tel: MutableState<String>,
    private val wa: MutableState<Alertas.Whatsapp?>
) {
    
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // With lines ["ether1", "ether2"] the subtitle names both lines joined with ", ". With no
        // lines it falls back to the once-a-minute text. Every switch is locked while trabajando
        // is true.
        Interruptor(titulo = "Se cayó o volvió un internet", sub = if (estado.lineas.isNotEmpty()) "Vigila cada línea del balanceo: ${estado.lineas.joinToString()}." else "Revisa el internet cada minuto.", checked = caida.value, enabled = !trabajando.value, onChange = { caida.value = it })
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = Pz.borde)
        Interruptor(titulo = "El router se reinició", sub = "Por un corte de luz o porque alguien lo reinició.", checked = reinicio.value, enabled = !trabajando.value, onChange = { reinicio.value = it })
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = Pz.borde)
        Interruptor(titulo = "Alguien falló al entrar al router", sub = "Clave equivocada en Winbox, la web, SSH o la API. Te dice el usuario y desde qué IP.", checked = login.value, enabled = !trabajando.value, onChange = { login.value = it })
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The button is only enabled when nothing is running and at least one switch is on, so
            // instalar is never started with all three options off.
            Boton(texto = if (estado.instalado) "Guardar avisos" else "Prender avisos", icono = Icons.Filled.NotificationsActive, onClick = {
                instalar(scope, trabajando, msj, caida, reinicio, login, estadoState, ultimas, tel, wa)
            }, enabled = !trabajando.value && (caida.value || reinicio.value || login.value))
            if (estado.instalado) {
                // trabajando is set before the launch so the buttons lock in the same frame the
                // tap happens, not when the coroutine starts.
                Boton2(texto = "Apagar avisos", icono = Icons.Filled.NotificationsOff, onClick = {
                    trabajando.value = true
                    scope.launch(block = { quitarAvisos(scope, msj, trabajando, estadoState, caida, reinicio, login, ultimas, tel, wa) })
                }, enabled = !trabajando.value, color = Pz.red)
            }
            Spacer(Modifier.weight(1f))
            Text(text = if (estado.instalado) "● Prendidos en ${Rt.cfg?.nombre}" else "Apagados", fontSize = 13.sp, color = if (estado.instalado) Pz.green else Pz.text3)
        }
    }
}

/** Lee el estado de los avisos en el router, los últimos avisos y el WhatsApp; las opciones guardadas pasan a los interruptores. */
internal fun leer(
    scope: CoroutineScope, msj: MutableState<Pair<String, Tipo>?>, estado: MutableState<Alertas.Estado?>,
    caida: MutableState<Boolean>, reinicio: MutableState<Boolean>, login: MutableState<Boolean>,
    ultimas: MutableState<List<Alertas.Alerta>?>, tel: MutableState<String>, wa: MutableState<Alertas.Whatsapp?>,
) = scope.launch {
    // On failure estado becomes null and the error goes to msj, so the switch card keeps showing
    // Cargando. CancellationException is rethrown so that leaving the screen stops the read
    // instead of showing an error.
    estado.value = runCatching { withContext(Dispatchers.IO) { LeerAvisos()(this) } }
        .getOrElse { if (it is CancellationException) throw it; msj.value = Rt.mensaje(it) to Tipo.MAL; null }
    // Las opciones guardadas solo cuentan si los avisos ya están instalados.
    estado.value?.takeIf { it.instalado }?.opciones?.let { caida.value = it.caida; reinicio.value = it.reinicio; login.value = it.login }
    // null: no se pudo leer del servidor (las tarjetas lo dicen).
    ultimas.value = runCatching { Alertas.ultimas() }.getOrNull()
    wa.value = runCatching { Alertas.whatsapp() }.getOrNull()?.also {
        // Solo llena el campo vacío, para no pisar lo que se está escribiendo.
        if (tel.value.isBlank() && it.tel.any { c -> c.isDigit() }) tel.value = "+" + it.tel.filter { c -> c.isDigit() }
    }
}

/** Prende o guarda los avisos: gasta un uso de Master, pide a la nube el token de avisos del router, los instala y vuelve a leer. */
internal fun instalar(
    scope: CoroutineScope, trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    caida: MutableState<Boolean>, reinicio: MutableState<Boolean>, login: MutableState<Boolean>, estado: MutableState<Alertas.Estado?>,
    ultimas: MutableState<List<Alertas.Alerta>?>, tel: MutableState<String>, wa: MutableState<Alertas.Whatsapp?>,
) {
    // With no router selected nothing happens, and trabajando stays false.
    val c = Rt.cfg ?: return
    trabajando.value = true; msj.value = null
    scope.launch {
        // Any exception from gastar, avisoToken or InstalarAvisos ends up as a MAL message through
        // getOrElse. A null token is turned into an exception so it takes the same path. The
        // install runs only after a use has been spent and a token was obtained.
        msj.value = runCatching {
            Master.gastar("alertas")
            val tk = Nube.avisoToken(c.serial, c.host)
                ?: throw Exception("Este router todavía no está guardado en tu cuenta de PinZona. Ábrelo en Routers y vuelve a intentar.")
            // InstalarAvisos returns false when the router user lacks permission, which gets its
            // own message instead of an exception.
            if (withContext(Dispatchers.IO) { InstalarAvisos(c, tk, caida, reinicio, login)(this) })
                "Listo: el router te avisa al teléfono. Funciona aunque esta PC esté apagada." to Tipo.OK
            else "El usuario de PinZona en este router no tiene permiso para avisar. Vuelve a agregar el router con el usuario admin." to Tipo.MAL
        }.getOrElse { Rt.mensaje(it) to Tipo.MAL }
        // trabajando is cleared before the re-read so the switches unlock even if leer then fails.
        // Switches that had been turned off are overwritten by the saved options only when the
        // router reports the alerts as installed.
        trabajando.value = false
        leer(scope, msj, estado, caida, reinicio, login, ultimas, tel, wa)
    }
}

/** Avisos del router (PinZona Master): qué avisa el router, también por WhatsApp, y los últimos avisos. */
@Composable
fun PantallaAlertas() {
    val scope = rememberCoroutineScope()
    val estado = remember { mutableStateOf<Alertas.Estado?>(null) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val msjWa = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val trabajando = remember { mutableStateOf(false) }
    // All three switches start on until leer copies in the router's saved options.
    val caida = remember { mutableStateOf(true) }
    val reinicio = remember { mutableStateOf(true) }
    val login = remember { mutableStateOf(true) }
    val ultimas = remember { mutableStateOf<List<Alertas.Alerta>?>(null) }
    val tel = remember { mutableStateOf("") }
    val wa = remember { mutableStateOf<Alertas.Whatsapp?>(null) }
    // Keyed on the router id, so choosing another router cancels the running read and starts a new
    // one. With no router selected nothing is read.
    LaunchedEffect(Rt.cfg?.id) { if (Rt.cfg != null) leer(this, msj, estado, caida, reinicio, login, ultimas, tel, wa) }

    Pagina {
        Titulo("Avisos del router", "Te avisa al teléfono si se cae un internet, si se reinicia el router o si alguien intenta entrar.") {
            TituloAcciones(scope, trabajando, msj, estado, caida, reinicio, login, ultimas, tel, wa)
        }
        // Both checks come after the title, so the header with its actions is always drawn even
        // when the rest of the page is blocked.
        if (BloqueoMaster("alertas")) return@Pagina
        if (NecesitaRouter()) return@Pagina
        msj.value?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(bottom = 10.dp)) }
        val s = estado.value
        // alDia false means the installed alerts no longer match the current balancing lines, so
        // the user is asked to save again.
        if (s != null && s.instalado && !s.alDia) Aviso("Cambiaste el balanceo después de prender los avisos. Toca «Guardar avisos» para que avise por cada línea.", Tipo.AVISO)
        Seccion("Qué te avisa")
        Tarjeta(Modifier.fillMaxWidth()) {
            // A new TarjetaInterruptoresAvisos is built on each recomposition with the latest
            // Estado, so it always draws the values read last.
            if (s == null) Cargando() else TarjetaInterruptoresAvisos(s, caida, trabajando, reinicio, login, scope, msj, estado, ultimas, tel, wa)(this)
        }
        Seccion("También por WhatsApp")
        // The WhatsApp card has its own msjWa, so its messages do not replace the install or read
        // message shown above.
        Tarjeta(Modifier.fillMaxWidth()) { PantallaAlertasTarjetaContenido(scope, wa, tel, msjWa)(this) }
        Seccion("Últimos avisos")
        // padding is 0 so the alert list can reach the card's edges; ultimas null means the server
        // could not be read.
        Tarjeta(Modifier.fillMaxWidth(), padding = 0.dp) { ContenidoTarjetaAlertas(ultimas)(this) }
    }
}
