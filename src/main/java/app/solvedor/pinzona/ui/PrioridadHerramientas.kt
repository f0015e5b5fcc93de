package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

import app.solvedor.pinzona.data.Prioridad
import app.solvedor.pinzona.data.Rt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Prioridad por aplicación: poner, quitar y cuánto se llevó cada nivel.
@Composable
fun PrioridadHerramientas() {
    val scope = rememberCoroutineScope()
    val bajada = remember { mutableStateOf("") }
    val subida = remember { mutableStateOf("") }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val ocupado = remember { mutableStateOf(false) }
    val activa = remember { mutableStateOf(false) }
    val uso = remember { mutableStateOf<Map<Prioridad.Nivel, Long>>(emptyMap()) }
    // leer launches in the screen scope rather than in this effect. Switching routers therefore
    // does not cancel a read already under way.
    LaunchedEffect(Rt.cfg?.id) { leer(scope, activa, uso) }

    Seccion("Prioridad", "Llamadas, juegos, DNS y bancos primero; actualizaciones y descargas grandes al final.")
    Tarjeta(Modifier.fillMaxWidth()) {
        if (activa.value) Row(Modifier.padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
            // Bytes of all levels added up. Each level card gets this total alongside its own
            // count.
            val total = uso.value.values.sum()
            Prioridad.Nivel.entries.forEach { n ->
                Column { PrioridadDatoTarjeta(n.marca.replaceFirstChar { it.uppercase() }, n, total, uso) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Non-digits are dropped, so only whole Mbps are typed. Pasting "10.5" leaves "105".
            Campo("Bajada (Mbps)", bajada.value, Modifier.width(140.dp), numero = true) { bajada.value = it.filter(Char::isDigit) }
            Campo("Subida (Mbps)", subida.value, Modifier.width(140.dp), numero = true) { subida.value = it.filter(Char::isDigit) }
            Boton(if (activa.value) "Poner otra vez" else "Poner prioridad", enabled = !ocupado.value) {
                // Marked busy before launching so that a second tap can't start another run.
                ocupado.value = true
                scope.launch { ponerPrioridad(scope, bajada, subida, msj, ocupado, activa, uso) }
            }
            if (activa.value) Boton2("Quitar prioridad", enabled = !ocupado.value) {
                ocupado.value = true
                scope.launch { quitarPrioridad(scope, msj, ocupado, activa, uso) }
            }
        }
        msj.value?.let { (m, t) -> Aviso(m, t, Modifier.padding(top = 8.dp)) }
    }
}

/** Lee si hay prioridad puesta y los bytes de cada nivel. */
fun leer(scope: CoroutineScope, activa: MutableState<Boolean>, uso: MutableState<Map<Prioridad.Nivel, Long>>) {
    scope.launch {
        // Both values come from one ejecutarConApi call. On failure nothing changes and the
        // previous values stay shown.
        runCatching { ejecutarConApi { Prioridad.hay(it) to Prioridad.uso(it) } }
            .onSuccess { (a, u) -> activa.value = a; uso.value = u }
    }
}
