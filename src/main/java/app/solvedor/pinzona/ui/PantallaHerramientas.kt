/*
 * Two Compose screens for managing the router: one for WiFi networks, the hotspot, its free-trial
 * minutes, the router clock and devices that skip the portal, and one that lists security findings
 * and closes them. Each screen keeps its data in remembered MutableState values and fills them
 * once per Rt.cfg id and again on the reload icon, through leerHerramientas or revisarBlindaje.
 * Every change goes through hacer or hacerBlindaje, which set cargando, run the action in a
 * coroutine, post a message and re-read the data. While cargando is true the action buttons stay
 * disabled. The confirmation and edit dialogs sit outside Pagina and open when apagarHs or red are
 * set.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.EstadoHerramientas
import app.solvedor.pinzona.mikrotik.Herramientas
import app.solvedor.pinzona.mikrotik.RedWifi
import app.solvedor.pinzona.mikrotik.Seguridad

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PantallaHerramientas() {
    // The scope is tied to this composition, so coroutines still running when the screen leaves
    // are cancelled with it.
    val scope = rememberCoroutineScope()
    // Stays null until the first read succeeds; everything below the title and message waits for
    // it.
    val estado = remember { mutableStateOf<EstadoHerramientas?>(null) }
    val cargando = remember { mutableStateOf(false) }
    // Holds the text and kind of the banner shown under the title; null hides it.
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    // The network being edited; a non-null value opens the edit dialog at the bottom of the
    // screen.
    val red = remember { mutableStateOf<RedWifi?>(null) }
    val minutos = remember { mutableStateOf("") }
    val dns = remember { mutableStateOf("") }
    val libre = remember { mutableStateOf("") }
    val nota = remember { mutableStateOf("") }
    // True only while the "turn off hotspot" confirmation is open.
    val apagarHs = remember { mutableStateOf(false) }

    // Keyed on the id of Rt.cfg, so the read runs again whenever that id changes, and nothing is
    // read while Rt.cfg is null.
    LaunchedEffect(Rt.cfg?.id) { if (Rt.cfg != null) leerHerramientas(scope, cargando, estado, minutos, dns, msj) }

    // Shared runner for every change on this screen: it clears the old message, runs f, shows ok,
    // and then re-reads the whole state so the cards show what the router now reports.
    fun hacer(ok: String, f: (Herramientas) -> Unit) {
        cargando.value = true; msj.value = null
        scope.launch {
            try {
                Rt.herramientas(f); msj.value = ok to Tipo.OK
                // This re-read runs only after f returned; if the re-read itself throws, the catch
                // replaces the success text with the error.
                estado.value = Rt.herramientas { it.estado() }
            } catch (x: Exception) { msj.value = Rt.mensaje(x) to Tipo.MAL }
            // Reset outside the try, so buttons are enabled again whether the action worked or
            // failed.
            cargando.value = false
        }
    }

    Pagina {
        Titulo(
            "Herramientas del router",
            "Lo que más se usa del router, sin entrar a Winbox.",
            action = {
                val cargandoV = cargando.value
                IconBtn(PzI.Reload, "Leer del router", disabled = cargandoV, tint = Pz.text2) {
                    leerHerramientas(scope, cargando, estado, minutos, dns, msj)
                }
            },
        )
        // When NecesitaRouter returns true, the rest of the page is skipped and only the title
        // shows.
        if (NecesitaRouter()) return@Pagina
        msj.value?.let { (m, t) -> Aviso(m, t, Modifier.padding(bottom = 10.dp)) }
        // Returns from the content lambda until estado holds a result, so a failed first read
        // shows only the error banner.
        val e = estado.value ?: return@Pagina

        // Redes WiFi del router.
        Seccion("Redes WiFi")
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            // An empty list shows one explanatory row; the forEach below then draws nothing.
            if (e.redes.isEmpty()) Fila("No hay redes WiFi configuradas")
            e.redes.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 32.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (r.habilitada) Dot(Pz.green, "encendida")
                    Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                        // Falls back to the internal name when the SSID is empty, for example ssid
                        // "" and nombre "x" with banda "2.4" shows "x · 2.4".
                        Text("${r.ssid.ifEmpty { r.nombre }}  ·  ${r.banda}",
                            color = Pz.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(if (r.segura) "Protegida con clave" else "Sin clave (abierta)",
                            color = Pz.text2, fontSize = 11.sp)
                    }
                    // Setting red opens the edit dialog for this network; the dialog builds its
                    // own fields from r.
                    Boton("Editar", onClick = { red.value = r }, icono = PzI.Pen, height = 30.dp)
                }
            }
        }

        // Hotspot: encendido pide ficha; apagado todos navegan libre.
        Seccion("Hotspot")
        Tarjeta(Modifier.fillMaxWidth()) {
            // Without a hotspot only the hint row is drawn; the switch and trial minutes need one.
            if (!e.hayHotspot) Fila("Crea un WiFi hotspot en Routers para usar esta función.")
            else {
                val ap = e.hotspotEncendido
                Row(Modifier.fillMaxWidth().heightIn(min = 34.dp), verticalAlignment = Alignment.CenterVertically) {
                    Dot(if (ap) Pz.green else Pz.text3, "encendido")
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text("Portal DALIA y vouchers", color = Pz.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (ap) "ENCENDIDO: los clientes piden ficha para navegar. Si lo apagas, todos navegan libre."
                            else "APAGADO: todos navegan libre, sin ficha.",
                            color = Pz.text2, fontSize = 11.sp,
                        )
                    }
                    // Turning the switch on acts at once, while turning it off only opens the
                    // confirmation dialog; the router is changed only after that dialog is
                    // confirmed.
                    SwitchPz(ap, enabled = !cargando.value) {
                        if (it) hacer("Hotspot encendido: ya vuelve a pedir ficha.") { h -> h.hotspot(true) }
                        else apagarHs.value = true
                    }
                }
                // The free-trial field is shown only while the hotspot is on.
                if (ap) {
                    Divisor(Modifier.padding(vertical = 8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only digits are kept as the user types, so "1a5" becomes "15".
                        Campo("Prueba gratis (min)", minutos.value, Modifier.width(130.dp), numero = true) { minutos.value = it.filter(Char::isDigit) }
                        Boton("Guardar", PzI.Check, !cargando.value) {
                            val m = minutos.value.toIntOrNull()
                            // Empty text gives null and is rejected like 0 or 241; "30" passes and
                            // is sent as 30.
                            if (m == null || m !in 1..240) msj.value = "La prueba gratis va de 1 a 240 minutos." to Tipo.MAL
                            else hacer("Prueba gratis: $m minutos. Se aplica al siguiente que entre a prueba del HotSpot.") {
                                // Both calls run inside one Herramientas block: the trial length
                                // is set first, then the free-pass list is cleared.
                                it.pruebaMinutos(m); it.borrarEquiposLibres()
                            }
                        }
                    }
                    Text("Se aplica al siguiente cliente que entre a prueba.", color = Pz.text3, fontSize = 11.sp)
                }
            }
        }

        // Hora del router.
        Seccion("Hora del router")
        Tarjeta(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth().heightIn(min = 34.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A "?" stands in when the router returned no time text.
                    Text(e.hora.ifEmpty { "?" }, color = Pz.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace)
                    Text(if (e.horaAuto) "Se ajusta sola desde internet." else "Manual, no se ajusta sola.",
                        color = Pz.text2, fontSize = 11.sp)
                }
                // The button exists only while the clock is automatic; nothing here switches it
                // back to automatic.
                if (e.horaAuto) Boton("Fijarla manual", enabled = !cargando.value) {
                    hacer("Hora fijada en manual: ahora se queda como está.") { it.horaAutomatica(false) }
                }
            }
        }

        // Equipos que navegan sin pasar por el portal.
        Seccion("Equipos con paso libre")
        Tarjeta(Modifier.fillMaxWidth()) {
            if (e.equiposLibres.isEmpty()) Fila("Ningún equipo navega sin ficha.")
            e.equiposLibres.forEach { l ->
                Fila(l.punto, dot = Pz.amber, sub = l.nota.ifEmpty { l.mac }.ifEmpty { null }) {
                    IconBtn(PzI.Trash, "Quitar de la lista libre", tint = Pz.red) {
                        // The message names the entry by punto, or by MAC when punto is empty;
                        // removal goes by the entry's id.
                        hacer("${l.punto.ifEmpty { l.mac }} salió de la lista libre.") { it.quitarEquipoLibre(l.id) }
                    }
                }
            }
            Divisor()
            Row(Modifier.fillMaxWidth().heightIn(min = 42.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The MAC is passed as typed, without format checks here; only a blank value keeps
                // the button disabled.
                Campo("MAC del equipo", libre.value, Modifier.weight(1f)) { libre.value = it }
                // Notes are cut to 40 characters as they are typed.
                Campo("Nota", nota.value, Modifier.weight(1f)) { nota.value = it.take(40) }
                Boton("Agregar libre", PzI.Add, !cargando.value && libre.value.isNotBlank()) {
                    hacer("${libre.value} ya no pide portal.") {
                        // The fields are cleared inside the action, after libre returns, so a
                        // failing call leaves what the user typed in place.
                        it.libre(libre.value, nota.value); libre.value = ""; nota.value = ""
                    }
                }
            }
            Text("Nota: el router ya tiene por su cuenta el portal cautivo apagado por dentro de la red (el puente). Esto, además, evita que se loguen donde nadie los ve, y ese paso libre caduca solo a las 12 horas.",
                color = Pz.text3, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }

        // Gets hayHotspot from the same read as the cards above.
        ExpansoraHerramientas(e.hayHotspot)

        PrioridadHerramientas()

        // Herramientas que corren en el PC.
        HerramientasPc()
    }

    // Confirmación antes de apagar el hotspot.
    if (apagarHs.value) AlertDialog(
        onDismissRequest = { apagarHs.value = false },
        containerColor = Pz.fondo, shape = RoundedCornerShape(8.dp),
        title = { Text("¿Apagar el portal y los vouchers?") },
        text = {
            Text(
                "Si apagas el hotspot, TODAS las fichas quedan libres: cualquiera que se conecte a tu WiFi navega gratis, sin ficha. " +
                    "El router queda como un router normal." +
                    (if (estado.value?.horarioApagar != null) "\n\nEl horario del WiFi queda en pausa hasta que lo vuelvas a prender."
                    else "") +
                    "\n\nSi tu WiFi no tiene clave, ponle una para que no entre cualquiera de la calle." +
                    "\n\nLo vuelves a prender aquí mismo cuando quieras.",
                modifier = Modifier.width(460.dp),
            ) },
        confirmButton = {
            Button(
                onClick = {
                    apagarHs.value = false
                    hacer("Hotspot apagado: todos navegan sin ficha. Préndelo aquí cuando quieras.") {
                        // hotspotApagado is set only after hotspot(false) returned without an
                        // exception.
                        it.hotspot(false); Rt.hotspotApagado = true
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Pz.red),
            ) { Text("Apagar hotspot") } },
        dismissButton = { TextButton(onClick = { apagarHs.value = false }) { Text("Cancelar") } },
    )

    // Diálogo de edición de una red WiFi.
    red.value?.let { r ->
        val ssid = remember(r) { mutableStateOf(r.ssid) }
        // remember(r) resets both fields when another network is opened; the key always starts
        // empty, so saving with it untouched sends "".
        val clave = remember(r) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { red.value = null },
            containerColor = Pz.fondo, shape = RoundedCornerShape(8.dp),
            title = { Text("Red ${r.nombre} (${r.banda})") },
            text = {
                Column(Modifier.width(420.dp)) {
                    // Names are cut to 32 characters as they are typed.
                    Campo("Nombre de la red", ssid.value, Modifier.fillMaxWidth(), onChange = { ssid.value = it.take(32) })
                    Campo("Clave (vacía = abierta, mínimo 8)", clave.value, Modifier.fillMaxWidth()) { clave.value = it }
                    Text("Lo normal en un hotspot es dejarla abierta: el portal pide la ficha.",
                        color = Pz.text3, fontSize = 12.sp)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (clave.value.isNotEmpty() && clave.value.length < 8) return@Button
                        red.value = null
                        hacer("Red guardada.") { it.cambiarRed(r, ssid.value, clave.value) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Pz.green),
                ) { Text("Guardar red") } },
            dismissButton = { TextButton(onClick = { red.value = null }) { Text("Cancelar") } },
        )
    }
}

// ---------------- Blindaje ----------------

@Composable
fun PantallaBlindaje() {
    val scope = rememberCoroutineScope()
    // Null means no check has finished yet; an empty list means the check found nothing.
    val h = remember { mutableStateOf<List<Seguridad.Hallazgo>?>(null) }
    val cargando = remember { mutableStateOf(false) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }

    // Same trigger as the tools screen: one check per Rt.cfg id, skipped while Rt.cfg is null.
    LaunchedEffect(Rt.cfg?.id) { if (Rt.cfg != null) revisarBlindaje(scope, cargando, h, msj) }

    Pagina {
        Titulo(
            "Blindaje",
            "Revisa que nadie de internet pueda entrar a tu router.",
            action = {
                val cargandoV = cargando.value
                IconBtn(PzI.Reload, "Revisar otra vez", disabled = cargandoV, tint = Pz.text2) {
                    revisarBlindaje(scope, cargando, h, msj)
                }
            },
        )
        if (NecesitaRouter()) return@Pagina
        // Always shown, above any result or error.
        Aviso("Solo se cierra la puerta del router hacia internet. Nunca se toca lo que usan tus clientes del WiFi, y todo se puede deshacer.", Tipo.INFO)
        msj.value?.let { (m, t) -> Aviso(m, t, Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.height(12.dp))

        // Nothing is drawn below the banners until a check has returned a list.
        val lista = h.value ?: return@Pagina
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            // Reached only for an empty, non-null list.
            if (lista.isEmpty()) Fila("Todo cerrado. La puerta del router está bien blindada.", dot = Pz.green)
            lista.forEach { hal ->
                Fila(
                    hal.item, hal.que,
                    dot = if (hal.cuan == "CRITICO") Pz.red else Pz.amber,
                    sub = hal.que,
                ) {
                    // Only findings marked arreglable get a button, and the kind is chosen by the
                    // item text; for "Puerta abc" the port name passed on is "abc".
                    if (hal.item.startsWith("Puerta ") && hal.arreglable)
                        Boton("Cerrar puerta", enabled = !cargando.value, height = 34.dp) {
                            hacerBlindaje(scope, cargando, msj, h, "Puerta cerrada de verdad, también para los reinicios futuros.") {
                                cerrarPuerta(hal.item.substringAfter("Puerta "))
                            }
                        }
                    else if (hal.item == "Winbox desde internet" && hal.arreglable)
                        Boton("Cerrar", enabled = !cargando.value, height = 34.dp) {
                            hacerBlindaje(scope, cargando, msj, h, "Winbox ya no abre desde afuera. Desde tu WiFi de casa sigue igual.") {
                                cerrarWinboxInternet()
                            }
                        }
                    else if (hal.item == "Ipify (consulta la IP)" && hal.arreglable)
                        Boton("Sacarlo", enabled = !cargando.value, height = 34.dp) {
                            hacerBlindaje(scope, cargando, msj, h, "Ipify fuera del router. La app igual muestra tu IP.") {
                                sacarIpify()
                            }
                        }
                }
            }
        }
        // Shown only when Rt.hayDeshacer() is true at the time the page is drawn.
        if (Rt.hayDeshacer())
            Boton2("Deshacer todo lo que hizo PinZona", Icons.Filled.Undo, Modifier.padding(top = 12.dp),
                Pz.red, !cargando.value) {
                hacerBlindaje(scope, cargando, msj, h, "Se deshizo el blindaje.") { deshacerBlindaje() }
            }
    }
}

/**
 * Does not clear msj, so an earlier message stays visible until this read fails or a later action
 * replaces it.
 */
private fun leerHerramientas(
    scope: kotlinx.coroutines.CoroutineScope,
    cargando: MutableState<Boolean>,
    estado: MutableState<EstadoHerramientas?>,
    minutos: MutableState<String>,
    dns: MutableState<String>,
    msj: MutableState<Pair<String, Tipo>?>,
) {
    cargando.value = true
    scope.launch {
        try {
            estado.value = Rt.herramientas { it.estado() }
            // The router value loses a trailing "m", so "30m" becomes "30"; a blank value becomes
            // "5". The double-bang holds because estado was just assigned a result on the line
            // above.
            minutos.value = estado.value!!.pruebaMinutos.removeSuffix("m").ifBlank { "5" }
            dns.value = estado.value!!.dns
        } catch (x: Exception) {
            msj.value = Rt.mensaje(x) to Tipo.MAL
        }
        // Reached on both success and failure because the catch does not rethrow.
        cargando.value = false
    }
}

private fun revisarBlindaje(
    scope: kotlinx.coroutines.CoroutineScope,
    cargando: MutableState<Boolean>,
    h: MutableState<List<Seguridad.Hallazgo>?>,
    msj: MutableState<Pair<String, Tipo>?>,
) {
    cargando.value = true
    scope.launch {
        // On failure h keeps its previous list, or null, so old findings stay on screen beside the
        // error.
        try { h.value = Rt.revisarSeguridad() } catch (x: Exception) {
            msj.value = Rt.mensaje(x) to Tipo.MAL
        }
        cargando.value = false
    }
}

/**
 * Runner for the security actions: f is a suspend block, so it can call router operations directly
 * without going through Rt.herramientas.
 */
private fun hacerBlindaje(
    scope: kotlinx.coroutines.CoroutineScope,
    cargando: MutableState<Boolean>,
    msj: MutableState<Pair<String, Tipo>?>,
    h: MutableState<List<Seguridad.Hallazgo>?>,
    ok: String,
    f: suspend () -> Unit,
) {
    cargando.value = true; msj.value = null
    scope.launch {
        // The list is re-checked only after f and the success text, so a fixed finding disappears
        // from the card; errors show the exception's own message, or "Error" when it has none.
        try { f(); msj.value = ok to Tipo.OK; h.value = Rt.revisarSeguridad() } catch (x: Exception) {
            msj.value = (x.message ?: "Error") to Tipo.MAL
        }
        // Always reached, so the buttons enable again after both success and failure.
        cargando.value = false
    }
}
