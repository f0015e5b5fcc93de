package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Expansora
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.Seguridad

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// La expansora de WiFi (otro router o antena colgada del MikroTik): su puerto, su marca y si quedó
// en modo AP. Solo tiene sentido con hotspot.
@Composable
fun ExpansoraHerramientas(hayHotspot: Boolean) {
    // Without a hotspot nothing is composed, so the remembered state is dropped. It is read again
    // from the router when the hotspot comes back.
    if (!hayHotspot) return
    val scope = rememberCoroutineScope()
    val puertos = remember { mutableStateOf<List<String>>(emptyList()) }
    val estado = remember { mutableStateOf<List<Expansora.Puerto>>(emptyList()) }
    val elegido = remember { mutableStateOf<String?>(null) }
    val marca = remember { mutableStateOf(Expansora.MARCAS.first()) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    // This runs on first composition and again whenever the configured router changes, since it is
    // keyed on its id.
    LaunchedEffect(Rt.cfg?.id) { leerExpansora(scope, puertos, estado, elegido, marca, msj) }

    Seccion("Expansora de WiFi", "El puerto del router donde va conectada, para saber si cada cliente paga su ficha.")
    Tarjeta(Modifier.fillMaxWidth()) {
        estado.value.forEach { p ->
            Fila("${p.puerto} · ${p.marca}", p.texto, dot = if (p.estado == Expansora.Estado.MODO_ROUTER) Pz.red else Pz.green)
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The port picker stays hidden until elegido has a value, which leerExpansora sets
            // after a successful read.
            elegido.value?.let { Desplegable("Puerto", puertos.value, it, { p -> p }, Modifier.width(140.dp)) { p -> elegido.value = p } }
            Opciones(Expansora.MARCAS, marca.value, { it }) { marca.value = it }
        }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Boton("Marcar el puerto", enabled = elegido.value != null) {
                elegido.value?.let { sug -> scope.launch { marcarExpansora(sug, marca, msj, scope, puertos, estado, elegido) } }
            }
            // Removal is offered only when at least one marked port was read.
            if (estado.value.isNotEmpty()) Boton2("Quitar la marca") {
                scope.launch { quitarExpansora(scope, puertos, estado, elegido, marca, msj) }
            }
        }
        msj.value?.let { (m, t) -> Aviso(m, t, Modifier.padding(top = 8.dp)) }
        Explicame(Expansora.guia(marca.value))
    }
}

/** Lee los puertos y los marcados; elige el marcado o, si no hay, el sugerido. */
fun leerExpansora(
    scope: CoroutineScope,
    puertos: MutableState<List<String>>,
    estado: MutableState<List<Expansora.Puerto>>,
    elegido: MutableState<String?>,
    marca: MutableState<String>,
    msj: MutableState<Pair<String, Tipo>?>,
) {
    scope.launch {
        runCatching {
            ejecutarConApi { api ->
                val eth = api.comando("/interface/ethernet/print").map { it["name"].orEmpty() }
                // If Seguridad reports no WAN port, "ether1" is taken as the WAN for the
                // suggestion.
                Triple(eth, Expansora.revisar(api), Expansora.puertoSugerido(eth, Seguridad(api).wan().firstOrNull() ?: "ether1", null))
            }
        }.onSuccess { (eth, marcados, sug) ->
            puertos.value = eth; estado.value = marcados
            // A marked port overrides the brand picked in the selector with its own. Only the
            // first marked port is used.
            marcados.firstOrNull()?.let { marca.value = it.marca }
            elegido.value = marcados.firstOrNull()?.puerto ?: sug
        }.onFailure { msj.value = Rt.mensaje(it) to Tipo.MAL }
    }
}
