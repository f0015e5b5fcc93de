/*
 * Builds the screen that sets up the alerts the router itself sends to the phone, an extra
 * WhatsApp number, and the list of recent alerts. leer() loads the alert state, the saved options,
 * the recent alerts and the WhatsApp link in one coroutine. LaunchedEffect runs leer() again
 * whenever the configured router id changes. Each switch changes one local flag and calls
 * instalar(), which sends all three flags to the router and then reads the state again. trabajando
 * is shared by the switches and the remove button, which keeps them disabled while a change is
 * being applied.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Alertas
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ALERTAS EN EL ROUTER. Configura los avisos que manda el propio
 * router al teléfono, se caiga o no esta PC.
 * Cada cambio de un interruptor vuelve a aplicar los avisos con las
 * opciones actuales.
 */
@Composable
fun PantallaAlertas() {
    val scope = rememberCoroutineScope()
    // A null value means the read is still running or has failed. The page shows Cargando while it
    // is null, and the error notice above it stays visible.
    var estado by remember { mutableStateOf<Alertas.Estado?>(null) }
    var aviso by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    var trabajando by remember { mutableStateOf(false) }
    // The three flags start as true. leer() replaces them only with options saved on a router that
    // already has the alerts installed.
    var caida by remember { mutableStateOf(true) }
    var reinicio by remember { mutableStateOf(true) }
    var login by remember { mutableStateOf(true) }
    var ultimas by remember { mutableStateOf<List<Alertas.Alerta>?>(null) }
    var wa by remember { mutableStateOf<Alertas.Whatsapp?>(null) }
    // This is the text of the WhatsApp field. leer() fills it from the router only while it is
    // blank, so it never replaces what the user typed.
    var tel by remember { mutableStateOf("") }
    var avisoWa by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val cfg = Rt.cfg

    fun leer() = scope.launch {
        // The read runs on IO. On failure it stores the error as a notice and leaves estado null.
        estado = runCatching { withContext(Dispatchers.IO) { Alertas.leerEstado() } }
            .getOrElse { aviso = Rt.mensaje(it) to Tipo.MAL; null }
        // Las opciones guardadas solo cuentan si los avisos ya están instalados
        estado?.takeIf { it.instalado }?.opciones?.let {
            caida = it.caida; reinicio = it.reinicio; login = it.login
        }
        // These two reads run on the calling dispatcher, and any failure becomes null. A null
        // ultimas keeps the recent-alerts card on "Cargando…", and a null wa keeps the WhatsApp
        // card on its loading text.
        ultimas = runCatching { Alertas.ultimas() }.getOrNull()
        wa = runCatching { Alertas.whatsapp() }.getOrNull()?.also {
            // The field keeps only the digits, prefixed with "+". For example, "58 414-123"
            // becomes "+58414123". A value with no digits gives an empty field.
            if (tel.isBlank()) tel = if (it.tel.any { c -> c.isDigit() }) "+" + it.tel.filter { c -> c.isDigit() } else ""
        }
    }

    // The effect is keyed on the router id, so choosing another router reloads everything. It
    // reads Rt.cfg at run time rather than the captured cfg.
    LaunchedEffect(cfg?.id) { if (Rt.cfg != null) leer() }

    /** Gate de Máster + instalación con las opciones actuales + toggle del aviso. */
    fun instalar() {
        // These are set before the coroutine starts, so the switches are disabled during the same
        // recomposition.
        trabajando = true; aviso = null
        scope.launch {
            runCatching {
                // A missing config throws here, and onFailure turns the exception into an error
                // notice.
                val c = Rt.cfg!!
                // The Máster credit is spent before any router work. A SinMaster failure shows its
                // own message and skips Rt.mensaje.
                Master.gastar("alertas")
                // The cloud token is looked up by serial and host. If none is returned, the router
                // is not linked to the account and the user is told to open it in Routers.
                val tk = Nube.avisoToken(c.serial, c.host)
                    ?: throw Exception("Este router todavía no está guardado en tu cuenta de PinZona. Ábrelo en Routers y vuelve a intentar.")
                // With multiple lines, success needs both the watcher and the balancing notice. A
                // null from avisoBalanceo counts as failure only with multiple lines, and the &&
                // stops the second call when the first returns false.
                val ok = withContext(Dispatchers.IO) {
                    // caída/reinicio → vigilancia (si no existe se crea);
                    // login/balanceo del paquete → toggle del aviso
                    Alertas.asegurarVigilancia(c, tk, caida, reinicio) &&
                        (Alertas.avisoBalanceo(c, login, caida) != null || !isMultilinea(c))
                }
                // A result of false is reported as a permission problem with the router user, not
                // as an exception.
                if (ok)
                    aviso = "Listo: el router te avisa al teléfono. Funciona aunque esta PC esté apagada." to Tipo.OK
                else aviso = "El usuario de PinZona en este router no tiene permiso para avisar. Vuelve a agregar el router con el usuario admin." to Tipo.MAL
            }.onFailure { aviso = (if (it is Master.SinMaster) it.message ?: "" else Rt.mensaje(it).ifBlank { it.message ?: "" }) to Tipo.MAL }
            // This runs after success and after failure alike. leer() then puts the switches back
            // to whatever options the router actually saved.
            trabajando = false
            leer()
        }
    }

    Pagina {
        Titulo("Avisos del router", "Te avisa al teléfono si se cae un internet, si se reinicia el router o si alguien intenta entrar.") {
            // The remove button is offered only when the router reports the alerts as installed.
            if (estado?.instalado == true) {
                TextoBoton("Quitar avisos", enabled = !trabajando) {
                    // Without a router config, the click does nothing.
                    val c = Rt.cfg ?: return@TextoBoton
                    trabajando = true; aviso = null
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) { Alertas.quitar(c) }
                            aviso = "Avisos quitados del router y del teléfono." to Tipo.OK
                        }.onFailure { aviso = "No se pudo quitar: ${Rt.mensaje(it)}" to Tipo.MAL }
                        trabajando = false; leer()
                    }
                }
            }
        }
        // If either gate returns true, the rest of the page is skipped, but the title row above is
        // still shown.
        if (BloqueoMaster("alertas")) return@Pagina
        if (NecesitaRouter()) return@Pagina
        aviso?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(bottom = 10.dp)) }
        Explicame(listOf(
            "El aviso lo manda el MISMO router (no esta PC): funciona con la PC apagada y con el teléfono lejos.",
            "Llega a la app PinZona del teléfono que tenga abierta tu misma cuenta, como el aviso de \"ficha activada\".",
            "Si se cae el único internet, el aviso sale apenas vuelve, con cuánto tiempo estuvo caído.",
            "Con balanceo, te avisa cuál línea se cayó y cuál volvió.",
            "Para no llenarte el teléfono: el mismo aviso sale una vez cada 15 minutos como mucho."))
        // A local copy lets the delegated state be smart-cast to non-null below.
        val s = estado
        if (s == null) { Cargando(); return@Pagina }

        // The alerts are installed but out of date after a balancing change. Saving again applies
        // them for each line.
        if (s.instalado && !s.alDia) {
            Aviso("Cambiaste el balanceo después de prender los avisos. Toca «Guardar avisos» para que avise por cada línea.",
                Tipo.AVISO, Modifier.padding(bottom = 10.dp))
        }

        Seccion("Qué te avisa")
        Tarjeta(Modifier.fillMaxWidth()) {
            Fila("Se cae un internet", null) {
                // Every toggle re-applies all three current flags, not only the one that changed.
                Switch(checked = caida, onCheckedChange = { caida = it; instalar() }, enabled = !trabajando)
            }
            Divisor()
            Fila("El router se reinicia", null) {
                Switch(checked = reinicio, onCheckedChange = { reinicio = it; instalar() }, enabled = !trabajando)
            }
            Divisor()
            Fila("Login fallido al Winbox o SSH", null) {
                Switch(checked = login, onCheckedChange = { login = it; instalar() }, enabled = !trabajando)
            }
            if (trabajando) {
                Divisor()
                Cargando("Aplicando al router…", Modifier.fillMaxWidth().padding(vertical = 12.dp).wrapContentWidth(Alignment.CenterHorizontally))
            }
            // The port-scan status pill appears only once the alerts are installed.
            if (s.instalado) {
                Divisor()
                Fila(null, "Escaneos de puertos", modifier = Modifier) {
                    StatusPill(if (s.scans) Tono.OK else Tono.MUTED)
                }
            }
            if (s.host.isNotBlank()) {
                Divisor()
                Fila(null, "Router ${s.host}", modifier = Modifier) {}
            }
        }

        Seccion("También por WhatsApp")
        Tarjeta(Modifier.fillMaxWidth()) {
            // guardando is remembered inside this card, so it only governs the WhatsApp button.
            var guardando by remember { mutableStateOf(false) }
            val w = wa
            if (w == null) {
                Cargando("Leyendo el número conectado…")
            } else {
                // The row falls back to jid when nombre is null. The subtitle shows whether the
                // link is live or still waiting on the router.
                Fila(w.nombre ?: w.jid, if (w.vivo) "vivo ahora" else "guardado, espera al router")
                Divisor()
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Número que te avisa (con lada)", style = MaterialTheme.typography.labelLarge, color = CrVar)
                    // Editing the number clears the previous WhatsApp result.
                    OutlinedTextField(value = tel, onValueChange = { tel = it; avisoWa = null },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        placeholder = { Text("+584141234567") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    avisoWa?.let { (t, tipo) -> Aviso(t, tipo) }
                    // Only digits count, and there must be 10 to 15 of them. For example, "+58 414
                    // 123 4567" has 12 digits and is sent as "+584141234567", while "0414" has 4
                    // digits and is rejected before any call.
                    Boton(if (guardando) "Aplicando…" else "Guardar número", enabled = !guardando,
                        onClick = {
                            val c = Rt.cfg ?: return@Boton
                            val n = tel.filter { it.isDigit() }
                            if (n.length !in 10..15) { avisoWa = "El número tiene que ser completo, con lada (p. ej. +584141234567)." to Tipo.MAL; return@Boton }
                            guardando = true; avisoWa = null
                            scope.launch {
                                runCatching {
                                    // A false result and a thrown error give different messages.
                                    // Neither one calls leer(), so the number row is not
                                    // refreshed.
                                    val ok = withContext(Dispatchers.IO) { Alertas.asegurarWhatsapp(c, "+$n") }
                                    avisoWa = (if (ok) "Número guardado: cuando se dispare un evento te llega por WhatsApp." else "No se pudo guardar el número en el router.") to if (ok) Tipo.OK else Tipo.MAL
                                }.onFailure { avisoWa = "No se pudo: ${Rt.mensaje(it)}" to Tipo.MAL }
                                guardando = false
                            }
                        })
                }
            }
        }

        Seccion("Últimos avisos")
        Tarjeta(Modifier.fillMaxWidth(), padding = 0.dp) {
            val lista = ultimas
            // A null list shows loading, an empty list shows a hint, and otherwise the rows are
            // drawn with a divider between each pair.
            when {
                lista == null -> Cargando("Cargando…")
                lista.isEmpty() -> Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Sin avisos todavía.", color = CrVar)
                    Text("Aparecen acá cuando se cae un internet, se reinicia el router o entra alguien al Winbox/SSH.", color = CrVar, style = MaterialTheme.typography.bodySmall)
                }
                else -> lista.forEachIndexed { i, a ->
                    if (i > 0) Divisor()
                    // Each row shows the message, with the time and type as the subtitle.
                    Fila(a.msg, "${a.cuando} · ${a.tipo}")
                }
            }
        }
    }
}
