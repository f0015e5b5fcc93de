package app.solvedor.pinzona.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Equipos
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * En vivo: la entrada de internet (bajada, subida, procesador, memoria), la red del hotspot con su
 * historia y los conectados, más rápidos primero, con lo que se les puede hacer. Se lee cada 3 s
 * mientras no esté en pausa.
 */
@Composable
fun PantallaEnVivo() {
    val pausa = remember { mutableStateOf(false) }
    val lista = remember { mutableStateOf(emptyList<EnVivo>()) }
    val wan = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    val puerto = remember { mutableStateOf<String?>(null) }
    val cpu = remember { mutableStateOf(0f) }
    val mem = remember { mutableStateOf(0f) }
    val memTexto = remember { mutableStateOf("") }
    val temp = remember { mutableStateOf<String?>(null) }
    val baja = remember { mutableStateOf(emptyList<Float>()) }
    val sube = remember { mutableStateOf(emptyList<Float>()) }
    val msj = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Pagina {
        Titulo("En vivo", "Quién está conectado y cuánto internet pasa, cada 3 segundos.") { BotonPausa(pausa) }
        if (NecesitaRouter()) return@Pagina
        val c = Rt.cfg!!
        // La pausa corta las dos lecturas: la de Rt (hotspot y velocidad de cada uno) y la de esta pantalla.
        LaunchedEffect(c, pausa.value) {
            if (pausa.value) return@LaunchedEffect
            launch(Dispatchers.IO) { enVivoSiConfigurado() }
            withContext(Dispatchers.IO) {
                var vueltas = 0
                // The outer loop reopens the connection after any error. The inner loop reuses one
                // connection for every reading.
                while (isActive) {
                    try {
                        Rt.abrirApi(c).use { api ->
                            while (isActive) {
                                // Los nombres de los equipos (leases del DHCP), al entrar y cerca de una vez por minuto.
                                if (vueltas++ % 20 == 0) Equipos.leer(api)
                                val (act, t) = leerTrafico(puerto, api)
                                actualizarEnVivo(puerto, api, cpu, mem, memTexto, temp, baja, sube)
                                lista.value = act.map { enVivoDe(it) }.sortedWith(OrdenVelocidadDesc())
                                // No traffic row leaves wan null. A missing or non-numeric rate
                                // counts as 0.
                                wan.value = t?.let { (it["rx-bits-per-second"]?.toLongOrNull() ?: 0L) to (it["tx-bits-per-second"]?.toLongOrNull() ?: 0L) }
                                delay(3000)
                            }
                        }
                    } catch (e: CancellationException) {
                        // CancellationException is an Exception, so it must be rethrown first.
                        // Otherwise pausing or leaving would be reported as a router error and the
                        // loop would keep retrying.
                        throw e
                    } catch (e: Exception) {
                        // Sin router se avisa y se vuelve a probar en la siguiente vuelta.
                        msj.value = Rt.mensaje(e).ifBlank { "No se pudo leer el router." }
                        // Waits before reconnecting, so a router that is down is retried every 3 s
                        // instead of in a tight loop.
                        delay(3000)
                    }
                }
            }
        }
        ErrorRouter()
        if (msj.value.isNotBlank()) Aviso(msj.value, Tipo.INFO, Modifier.padding(bottom = 12.dp))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Tarjeta(Modifier.weight(1f)) { DatoBajada(wan) }
            Tarjeta(Modifier.weight(1f)) { DatoSubida(wan) }
            Tarjeta(Modifier.weight(1f)) { DatoConectados(lista) }
        }
        Tarjeta(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text(puerto.value?.let { "Internet entra por $it" } ?: "Buscando la entrada de internet…", color = Pz.text)
            if (memTexto.value.isNotBlank()) Text(
                "Procesador ${(cpu.value * 100).toInt()} % · Memoria ${memTexto.value}" + (temp.value?.let { " · $it °C" } ?: ""),
                color = Pz.text2, fontSize = 12.sp,
            )
            Historia(baja.value, sube.value)
        }
        Tarjeta(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text("Red del hotspot: ↓ ${velocidad(Rt.vivoBajada)} · ↑ ${velocidad(Rt.vivoSubida)}", color = Pz.text)
            // Historia scales to its own peak, so dividing by a million changes the numbers but
            // not the shape.
            Historia(Rt.vivoHistoria.map { it.first / 1_000_000f }, Rt.vivoHistoria.map { it.second / 1_000_000f })
        }
        Seccion("Conectados", "Más rápidos primero")
        Tarjeta(Modifier.fillMaxWidth(), padding = 0.dp) { ContenidoTarjetaEnVivo(lista.value, scope, msj) }
    }
}

/** Una sesión del hotspot (`/ip/hotspot/active`) como fila; su velocidad es la que midió [Rt.enVivo]. */
private fun enVivoDe(f: Map<String, String>): EnVivo {
    // The speed comes from Rt.activos matched by user name. A session with no match shows 0 down
    // and 0 up.
    val a = Rt.activos.find { it.usuario == f["user"] }
    return EnVivo(
        f[".id"].orEmpty(), f["user"].orEmpty(), f["address"].orEmpty(), f["mac-address"].orEmpty(),
        f["uptime"].orEmpty(), f["session-time-left"].orEmpty(), a?.bajada ?: 0L, a?.subida ?: 0L,
        (f["bytes-in"]?.toLongOrNull() ?: 0L) + (f["bytes-out"]?.toLongOrNull() ?: 0L),
    )
}

/** Hace [f] en el router elegido; [msj] queda con [ok] o con el error. */
internal fun hacer(scope: CoroutineScope, msj: MutableState<String>, ok: String, f: (RouterOsApi) -> Any?) {
    val c = Rt.cfg ?: return
    scope.launch {
        msj.value = try {
            // The result of f is ignored. msj gets ok only when the call doesn't throw.
            Rt.con(c) { _, api -> f(api) }; ok
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Rt.mensaje(e).ifBlank { "No se pudo." }
        }
    }
}

/** Bytes en megas (o gigas, con un decimal): "350 MB", "1,5 GB". */
internal fun megas(bytes: Long): String =
    if (bytes >= 1_000_000_000L) "%.1f GB".format(bytes / 1e9).replace('.', ',') else "${bytes / 1_000_000} MB"

/** Las últimas muestras de bajada (verde) y subida (azul), a la escala de la mayor. */
@Composable
private fun Historia(baja: List<Float>, sube: List<Float>) {
    val colores = listOf(Pz.green, Pz.blue)
    Canvas(Modifier.fillMaxWidth().height(60.dp).padding(top = 8.dp)) {
        // Both lines share the larger series' peak, so they stay comparable. Empty or all-zero
        // data draws nothing and never divides by zero.
        val tope = (baja + sube).maxOrNull()?.takeIf { it > 0f } ?: return@Canvas
        listOf(baja, sube).forEachIndexed { n, l ->
            if (l.size < 2) return@forEachIndexed
            // For example, 5 samples on 300 px give a step of 75, so x runs 0, 75, …, 300.
            val paso = size.width / (l.size - 1)
            val p = Path()
            // Y is inverted: the peak is drawn at the top (0) and zero at the bottom.
            l.forEachIndexed { i, v -> if (i == 0) p.moveTo(0f, size.height * (1 - v / tope)) else p.lineTo(i * paso, size.height * (1 - v / tope)) }
            drawPath(p, colores[n], style = Stroke(2f))
        }
    }
}

/**
 * Más acciones sobre un equipo conectado (por su MAC): paso libre sin ficha, con o sin límite de
 * velocidad; ponerle nombre; dejar fija su IP. [onResultado] recibe lo que pasó.
 */
@Composable
internal fun AccionesConectado(c: Conectado, onResultado: (String, Tipo) -> Unit) {
    // Every action is keyed by the MAC, so a device without one gets no menu.
    if (c.mac.isBlank()) return
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var dialogo by remember { mutableStateOf<Accion?>(null) }
    fun hacer(f: (RouterOsApi) -> String) {
        val cfg = Rt.cfg ?: return
        scope.launch {
            val (t, tipo) = try {
                Rt.con(cfg) { _, api -> f(api) } to Tipo.OK
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Rt.mensaje(e).ifBlank { "No se pudo." } to Tipo.MAL
            }
            onResultado(t, tipo)
        }
    }
    Box {
        TextoBoton("Más…") { menu = true }
        DropdownMenu(menu, { menu = false }) {
            listOf(Accion.LIBRE to "Paso libre, sin ficha", Accion.NOMBRE to "Ponerle nombre", Accion.FIJAR to "Fijar su IP").forEach { (a, t) ->
                DropdownMenuItem({ Text(t) }, {
                    menu = false
                    // Fixing the IP needs no input, so it runs at once without a dialog.
                    if (a != Accion.FIJAR) dialogo = a else hacer { api ->
                        "La IP ${Equipos.fijarIp(api, c.mac, Equipos.nombre(c.mac))} queda fija para ${Equipos.nombre(c.mac).ifBlank { c.mac }}."
                    }
                })
            }
        }
    }
    val a = dialogo ?: return
    // Keyed on the action, so opening the dialog again for another action starts with fresh
    // fields. The name starts from the known one.
    var nombre by remember(a) { mutableStateOf(Equipos.nombre(c.mac)) }
    var bajada by remember(a) { mutableStateOf("") }
    var subida by remember(a) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { dialogo = null },
        confirmButton = {
            TextoBoton("Guardar") {
                // The dialog closes before the router call, and the outcome comes back only
                // through onResultado.
                dialogo = null
                if (a == Accion.LIBRE) hacer { api ->
                    Equipos.dejarLibre(api, c.mac, c.ip, nombre.trim(), bajada.toIntOrNull() ?: 0, subida.toIntOrNull() ?: 0)
                } else hacer { api ->
                    // El nombre va al comentario del lease, de donde lo lee Equipos.
                    val l = api.comando("/ip/dhcp-server/lease/print").firstOrNull { it["mac-address"].equals(c.mac, ignoreCase = true) }
                        ?: throw Exception("Ese equipo no sacó su IP del DHCP del router, así que no se le puede poner nombre.")
                    api.comando("/ip/dhcp-server/lease/set", mapOf(".id" to l[".id"].orEmpty(), "comment" to "PinZona: ${nombre.trim()}"))
                    // Cached under the uppercase MAC only after the lease was updated, so the name
                    // shows without reading the leases again.
                    Equipos.nombres[c.mac.uppercase()] = nombre.trim()
                    "Listo: ${c.mac} se llama ${nombre.trim()}."
                }
            }
        },
        dismissButton = { TextoBoton("Cancelar", color = Pz.text2) { dialogo = null } },
        title = { Text(if (a == Accion.LIBRE) "Paso libre para ${c.mac}" else "Nombre de ${c.mac}", color = Pz.text, fontSize = 18.sp) },
        text = {
            Column {
                Campo("Nombre", nombre) { nombre = it }
                if (a == Accion.LIBRE) {
                    Campo("Bajada máxima (Mbps)", bajada, numero = true, ayuda = "Vacío = sin límite") { bajada = it.filter(Char::isDigit) }
                    Campo("Subida máxima (Mbps)", subida, numero = true, ayuda = "Vacío = sin límite") { subida = it.filter(Char::isDigit) }
                }
            }
        },
        shape = RoundedCornerShape(8.dp),
        containerColor = Pz.fondo,
    )
}
