package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.EstadoHerramientas
import app.solvedor.pinzona.mikrotik.Herramientas
import app.solvedor.pinzona.mikrotik.RedWifi
import app.solvedor.pinzona.mikrotik.ZonaHoraria

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Herramientas del router: la pantalla que junta sus tarjetas (redes, hotspot, horario, hora,
// equipos libres, expansora, prioridad y lo que corre en la PC) y sus dos diálogos.
@Composable
fun PantallaHerramientas() {
    val scope = rememberCoroutineScope()
    val estado = remember { mutableStateOf<EstadoHerramientas?>(null) }
    val cargando = remember { mutableStateOf(false) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val red = remember { mutableStateOf<RedWifi?>(null) }
    val minutos = remember { mutableStateOf("") }
    val dns = remember { mutableStateOf("") }
    val libre = remember { mutableStateOf("") }
    val nota = remember { mutableStateOf("") }
    val apagarHs = remember { mutableStateOf(false) }

    LaunchedEffect(Rt.cfg?.id) { if (Rt.cfg != null) leer(scope, cargando, estado, minutos, dns, msj) }

    Pagina {
        Titulo("Herramientas del router", "Lo que más se usa del router, sin entrar a Winbox.") {
            BotonActualizarHerramientas(scope, cargando, estado, minutos, dns, msj)(this)
        }
        if (NecesitaRouter()) return@Pagina
        msj.value?.let { (m, t) -> Aviso(m, t, Modifier.padding(bottom = 10.dp)) }
        // Hasta la primera lectura buena no hay nada más que mostrar.
        val e = estado.value ?: return@Pagina
        Seccion("Redes WiFi")
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) { PantallaHerramientasRedes(e, scope, red, cargando, msj, estado) }
        Seccion("Hotspot")
        Tarjeta(Modifier.fillMaxWidth()) { PantallaHerramientasContenido(e, scope, apagarHs, cargando, msj, estado, minutos, dns) }
        Seccion("Horario del WiFi", "A la hora de apagar se corta el internet de los que tienen ficha; a la de prender vuelve.")
        Tarjeta(Modifier.fillMaxWidth()) { Horario(e, scope, cargando, msj, estado) }
        Seccion("Hora del router")
        Tarjeta(Modifier.fillMaxWidth()) {
            SeccionReloj(e, scope, cargando, msj, estado)
            Divisor(Modifier.padding(vertical = 10.dp))
            val fecha = remember(e.reloj) { mutableStateOf(e.reloj.fecha) }
            val hora = remember(e.reloj) { mutableStateOf(e.reloj.hora) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Campo("Fecha", fecha.value, Modifier.width(150.dp)) { fecha.value = it.trim() }
                Campo("Hora", hora.value, Modifier.width(120.dp)) { hora.value = it.trim() }
                Boton2("Ponerla a mano") {
                    val f = fecha.value; val h = hora.value
                    hacer(scope, cargando, msj, estado, "Hora del router: $f $h.") { it.ponerHora(f, h) }
                }
            }
        }
        Seccion("Equipos con paso libre")
        Tarjeta(Modifier.fillMaxWidth()) { ContenidoHerramientas(e, scope, cargando, msj, estado, libre, nota) }
        ExpansoraHerramientas(e.hayHotspot)
        PrioridadHerramientas()
        // Herramientas que corren en el PC.
        HerramientasPc()
    }

    // Confirmación antes de apagar el hotspot.
    if (apagarHs.value) Confirmar(
        "¿Apagar el portal y los vouchers?",
        "Si apagas el hotspot, TODAS las fichas quedan libres: cualquiera que se conecte a tu WiFi navega gratis, sin ficha. " +
            "El router queda como un router normal." +
            (if (estado.value?.horarioApagar != null) "\n\nEl horario del WiFi queda en pausa hasta que lo vuelvas a prender." else "") +
            "\n\nSi tu WiFi no tiene clave, ponle una para que no entre cualquiera de la calle." +
            "\n\nLo vuelves a prender aquí mismo cuando quieras.",
        "Apagar hotspot",
        onConfirmar = {
            apagarHs.value = false
            hacer(scope, cargando, msj, estado, "Hotspot apagado: todos navegan sin ficha. Préndelo aquí cuando quieras.") {
                it.hotspot(false); Rt.hotspotApagado = true
            }
        },
        onCancelar = { apagarHs.value = false },
    )

    // Diálogo de edición de una red WiFi: la clave empieza vacía y vacía deja la red abierta.
    red.value?.let { r ->
        val ssid = remember(r) { mutableStateOf(r.ssid) }
        val clave = remember(r) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { red.value = null },
            containerColor = Pz.fondo, shape = RoundedCornerShape(8.dp),
            title = { Text("Red ${r.nombre} (${r.banda})") },
            text = {
                Column(Modifier.width(420.dp)) {
                    Campo("Nombre de la red", ssid.value, Modifier.fillMaxWidth()) { ssid.value = it.take(32) }
                    Campo("Clave (vacía = abierta, mínimo 8)", clave.value, Modifier.fillMaxWidth()) { clave.value = it }
                    Text("Lo normal en un hotspot es dejarla abierta: el portal pide la ficha.", color = Pz.text3, fontSize = 12.sp)
                }
            },
            confirmButton = {
                Boton("Guardar red", enabled = clave.value.isEmpty() || clave.value.length >= 8) {
                    val s = ssid.value; val k = clave.value.ifEmpty { Herramientas.SIN_CLAVE }
                    red.value = null
                    hacer(scope, cargando, msj, estado, "Red guardada.") { it.cambiarRed(r, s, k) }
                }
            },
            dismissButton = { TextoBoton("Cancelar", color = Pz.text2) { red.value = null } },
        )
    }
}

/** Corre [f] con las herramientas del router, muestra [ok] o el error y vuelve a leer el estado. */
internal fun hacer(
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<EstadoHerramientas?>,
    ok: String,
    f: (Herramientas) -> Unit,
) {
    cargando.value = true; msj.value = null
    scope.launch {
        try {
            Rt.herramientas(f); msj.value = ok to Tipo.OK
            e.value = Rt.herramientas { it.estado() }
        } catch (x: Exception) { msj.value = Rt.mensaje(x) to Tipo.MAL }
        cargando.value = false
    }
}

/** Lee el estado de las herramientas y llena los campos de minutos de prueba y del portal. */
internal fun leer(
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    e: MutableState<EstadoHerramientas?>,
    minutos: MutableState<String>,
    dns: MutableState<String>,
    msj: MutableState<Pair<String, Tipo>?>,
) {
    cargando.value = true
    scope.launch {
        try {
            val s = Rt.herramientas { it.estado() }
            e.value = s
            // "30m" queda en 30; sin prueba puesta, 5.
            minutos.value = s.pruebaMinutos.removeSuffix("m").ifBlank { "5" }
            dns.value = s.dns
        } catch (x: Exception) { msj.value = Rt.mensaje(x) to Tipo.MAL }
        cargando.value = false
    }
}

// El corte diario del WiFi: a qué hora se apaga y a qué hora vuelve.
@Composable
private fun Horario(
    s: EstadoHerramientas, scope: CoroutineScope, cargando: MutableState<Boolean>,
    msj: MutableState<Pair<String, Tipo>?>, e: MutableState<EstadoHerramientas?>,
) {
    val apagar = remember(s.horarioApagar) { mutableStateOf(s.horarioApagar ?: "22:00:00") }
    val prender = remember(s.horarioPrender) { mutableStateOf(s.horarioPrender ?: "06:00:00") }
    Text(
        if (s.horarioApagar != null) "Se apaga a las ${s.horarioApagar} y se prende a las ${s.horarioPrender ?: "?"}."
        else "Sin horario: el WiFi está siempre prendido.",
        color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp),
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Campo("Apagar a las", apagar.value, Modifier.width(140.dp)) { apagar.value = it.trim() }
        Campo("Prender a las", prender.value, Modifier.width(140.dp)) { prender.value = it.trim() }
        Boton2("Guardar horario") {
            val a = apagar.value; val p = prender.value
            hacer(scope, cargando, msj, e, "Horario: se apaga a las $a y se prende a las $p.") { it.horario(a, p) }
        }
        if (s.horarioApagar != null) Boton2("Quitar horario", color = Pz.red) {
            hacer(scope, cargando, msj, e, "Horario quitado.") { it.horario(null, null) }
        }
    }
}

/** Escoge una zona horaria de la lista (la sugerida primero). */
@Composable
fun EscogerZona(zona: String, onPick: (String) -> Unit) {
    val lista = ZonaHoraria.opciones()
    Desplegable("Zona horaria", lista, lista.firstOrNull { it.id == zona } ?: ZonaHoraria.Zona(zona, ZonaHoraria.nombre(zona)),
        { "${it.nombre} (${it.id})" }, Modifier.padding(top = 10.dp).width(360.dp)) { onPick(it.id) }
}

@Composable
fun iconoQuitar() = Icon(Icons.Filled.Delete, "Quitar", tint = Pz.red)
