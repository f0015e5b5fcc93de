/*
 * Shows the router's clock (date, time, zone and whether internet time is on) and warns when its
 * zone differs from the zone suggested for this PC. The user picks a zone, starting from the
 * router's or the suggested one, and can apply it or switch on internet time. Both buttons pass
 * the shared loading flag, message and state holders to `hacer` with the action to run.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.mikrotik.EstadoHerramientas
import app.solvedor.pinzona.mikrotik.ZonaHoraria

import kotlinx.coroutines.CoroutineScope

// El reloj del router y su zona horaria.
@Composable
internal fun ColumnScope.SeccionReloj(
    estado: EstadoHerramientas, scope: CoroutineScope,
    cargando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    estadoState: MutableState<EstadoHerramientas?>,
) {
    val r = estado.reloj
    // A blank zone or the literal "manual" counts as unset, so only a real zone id gets its
    // readable name plus the id in brackets.
    val zonaLegible = if (r.zona.isNotBlank() && r.zona != "manual") ZonaHoraria.nombre(r.zona) + " (" + r.zona + ")" else "sin poner"
    // `ntp` is a nullable flag: null means the state is unknown and shows as a dash.
    val nptTxt = when (r.ntp) { true -> "sí"; false -> "no"; null -> "—" }
    Text("${r.fecha} ${r.hora} · zona $zonaLegible · hora por internet: $nptTxt", color = Pz.text)
    val zonaPc = ZonaHoraria.sugerida()
    // The raw zone is compared, so a blank or "manual" router zone also raises this warning unless
    // it equals the suggested one.
    if (estado.reloj.zona != zonaPc)
        Aviso("Esta PC está en ${ZonaHoraria.nombre(zonaPc)} ($zonaPc) y el router no. Si el router está en tu país, ponle su " +
              "zona: si no, las fichas por días vencen a otra hora.", Tipo.AVISO, Modifier.padding(top = 8.dp))

    // Zona horaria del router: la sugerimos y la deja escoger.
    var zonaEscogida by remember(r.zona) { mutableStateOf(r.zona.ifBlank { "manual" }.let { if (it == "manual") zonaPc else it }) }
    // The choice is remembered per router zone, so it resets when that zone changes; a blank or
    // "manual" zone starts at the PC's zone, e.g. "" becomes `zonaPc`.
    EscogerZona(zonaEscogida) { zonaEscogida = it }
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // With a blank choice there is nothing to apply, so the button is hidden.
        if (zonaEscogida.isNotBlank())
            Boton2("Poner esta zona", Icons.Filled.Schedule, onClick = { hacer(scope, cargando, msj, estadoState, "Zona ${ZonaHoraria.nombre(zonaEscogida)} ($zonaEscogida), con hora por internet.") { it.ponerZona(zonaEscogida) } })
        Boton2("Hora por internet", Icons.Filled.Public, onClick = { hacer(scope, cargando, msj, estadoState, "La hora se corrige sola por internet.") { it.horaPorInternet() } })
    }
}
