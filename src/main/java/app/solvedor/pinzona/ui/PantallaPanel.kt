package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.Panel
import app.solvedor.pinzona.data.Rt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lee todos los routers guardados a la vez y deja el resumen en [lista]. */
fun leer(scope: CoroutineScope, leyendo: MutableState<Boolean>, lista: MutableState<List<Panel.Resumen>>) {
    // The flag is cleared in finally, so it returns to false even when Panel.leer throws or the
    // scope is cancelled.
    leyendo.value = true
    scope.launch {
        try { lista.value = Panel.leer() } finally { leyendo.value = false }
    }
}

/** Todos mis routers: conectados, lo vendido hoy y el estado de cada router guardado. */
@Composable
fun PantallaPanel() = Pagina {
    val scope = rememberCoroutineScope()
    val leyendo = remember { mutableStateOf(false) }
    val lista = remember { mutableStateOf<List<Panel.Resumen>>(emptyList()) }
    // Runs on first show and again whenever the saved router list changes.
    LaunchedEffect(Rt.routers) { leer(scope, leyendo, lista) }
    Titulo("Todos mis routers", "Lo de cada router guardado, leído a la vez.") { PantallaPanelTitulo(scope, leyendo, lista) }
    // With no routers the cards are not shown, though the read above has already been launched.
    if (Rt.routers.isEmpty()) { Aviso("Agrega tu router en Routers y aparecerá aquí."); return@Pagina }
    val l = lista.value
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Tarjeta(Modifier.weight(1f)) { PantallaPanelRouters(l) }
        Tarjeta(Modifier.weight(1f)) { PantallaPanelConectados(l) }
        // Today's sales are summed across all routers in USD.
        Tarjeta(Modifier.weight(1f)) { PantallaPanelVendido(l.sumOf { it.vendidoHoyUsd }) }
    }
    Seccion("Cada router")
    Tarjeta(padding = 0.dp) {
        l.forEachIndexed { i, r ->
            if (i > 0) Divisor()
            // An offline router shows its error text and a red dot instead of its figures.
            Fila(
                r.cfg.nombre,
                sub = if (r.enLinea) "${r.conectados} conectados · ${r.fichasHoy} vendidas hoy (${Dinero.texto(r.vendidoHoyUsd, Divisa.USD)}) · " +
                    "${r.listas} fichas listas · CPU ${r.cpu}% · encendido ${r.encendido}" + (if (r.remoto) " · por acceso remoto" else "")
                else r.error,
                dot = if (r.enLinea) Pz.green else Pz.red,
                modifier = Modifier.padding(vertical = 2.dp),
            )
        }
    }
}
