/*
 * Draws the tools card inside a column as a series of switches and fields, each of which sends one
 * router change through hacer with a success message. The caller owns every MutableState passed
 * in: loading flag, message, state snapshot, the pending hotspot-off request, and the text of the
 * minutes and portal-address fields. The switch positions are read from the snapshot s rather than
 * held here, while the two text fields keep their edits in the caller's state until a save button
 * sends them.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.EstadoHerramientas

import kotlinx.coroutines.CoroutineScope

// Contenido de la tarjeta de herramientas: hotspot, prueba gratis, no compartir y dirección del portal.
@Composable
internal fun ColumnScope.PantallaHerramientasContenido(
    s: EstadoHerramientas,
    scope: CoroutineScope,
    apagarHsState: MutableState<Boolean>,
    cargandoState: MutableState<Boolean>,
    msjState: MutableState<Pair<String, Tipo>?>,
    estadoState: MutableState<EstadoHerramientas?>,
    minutosState: MutableState<String>,
    dnsState: MutableState<String>,
) {
    // These delegates make the caller's states look like local vars, so every assignment below
    // writes straight back to the caller's state.
    var apagarHs by apagarHsState
    var minutosPrueba by minutosState
    var dnsPortal by dnsState

    // The hotspot switch, its warning and its divider appear only when the router reports a
    // hotspot.
    if (s.hayHotspot) {
        // Switching off makes no router call: it only sets apagarHs and leaves the rest to whoever
        // reads that flag. Switching on calls hotspot(true) through hacer and then clears
        // Rt.hotspotApagado.
        Interruptor(
            titulo = "Hotspot (fichas)",
            sub = if (s.hotspotApagado)
                "APAGADO: el router está como router normal y todos navegan gratis, sin ficha."
            else "Prendido: para navegar hay que meter una ficha.",
            checked = !s.hotspotApagado,
            onChange = { v ->
                if (!v) apagarHs = true
                else hacer(
                    scope, cargandoState, msjState, estadoState,
                    "Hotspot prendido: otra vez hace falta ficha para navegar."
                ) { it.hotspot(true); Rt.hotspotApagado = false }
            },
        )
        if (s.hotspotApagado) {
            Aviso(
                "Hotspot apagado: TODAS las fichas quedan libres y cualquiera navega gratis.",
                Tipo.MAL, Modifier.padding(top = 6.dp)
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Pz.borde)
    }
    // Both enabling and disabling send the minutes field. An empty or non-numeric field falls back
    // to 5.
    Interruptor(
        titulo = "Prueba gratis",
        sub = "Botón en el portal para navegar unos minutos sin ficha.",
        checked = s.pruebaGratis,
        onChange = { v ->
            hacer(
                scope, cargandoState, msjState, estadoState,
                if (v) "Prueba gratis activada." else "Prueba gratis apagada."
            ) { it.pruebaGratis(v, minutosPrueba.toIntOrNull() ?: 5) }
        },
    )
    if (s.pruebaGratis) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each edit keeps only digits and at most three of them, so typing "1a25x9" stores
            // "125". The largest value is 999, and "0" passes through as 0.
            Campo(
                "Minutos de prueba", minutosPrueba,
                modifier = Modifier.width(200.dp),
                numero = true,
            ) { minutosPrueba = it.filter(Char::isDigit).take(3) }
            Spacer(Modifier.width(10.dp))
            // Saving calls pruebaGratis(true, …) again, so the new minutes go through the same
            // call that enables the trial.
            Boton2("Guardar minutos") {
                hacer(
                    scope, cargandoState, msjState, estadoState,
                    "Prueba de ${minutosPrueba} minutos."
                ) { it.pruebaGratis(true, minutosPrueba.toIntOrNull() ?: 5) }
            }
        }
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Pz.borde)
    Interruptor(
        titulo = "No compartir la ficha",
        sub = "Evita que un cliente reparta el internet con su teléfono (zona WiFi o tethering).",
        checked = s.noCompartir,
        onChange = { v ->
            hacer(
                scope, cargandoState, msjState, estadoState,
                if (v) "Listo: no se puede compartir." else "Se puede compartir otra vez."
            ) { it.noCompartir(v) }
        },
    )
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Pz.borde)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each edit is trimmed and lowercased, so "  Login.WiFi " becomes "login.wifi".
        Campo(
            "Dirección del portal", dnsPortal,
            modifier = Modifier.weight(1f),
            ayuda = "Lo que se escribe para abrir el portal, ej. login.wifi",
        ) { dnsPortal = it.trim().lowercase() }
        Spacer(Modifier.width(10.dp))
        // The address is sent exactly as stored in dnsPortal, with no check here that it is
        // non-empty.
        Boton2("Guardar") {
            hacer(
                scope, cargandoState, msjState, estadoState,
                "Dirección del portal: $dnsPortal"
            ) { it.cambiarDns(dnsPortal) }
        }
    }
}
