/*
 * Renders one row per WiFi network from an EstadoHerramientas snapshot inside the caller's Column.
 * Rows only read the snapshot, and every change goes out through the passed state holders. The
 * edit button stores the chosen network in red. The switch hands the toggle to hacer, along with
 * the shared scope, cargando, msj and e holders.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.mikrotik.EstadoHerramientas
import app.solvedor.pinzona.mikrotik.RedWifi

import kotlinx.coroutines.CoroutineScope

// Contenido de la tarjeta de redes WiFi: una fila por red, con edición y encendido/apagado.
@Composable
fun ColumnScope.PantallaHerramientasRedes(s: EstadoHerramientas, scope: CoroutineScope, red: MutableState<RedWifi?>, cargando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>, e: MutableState<EstadoHerramientas?>) {
    // An empty list shows only this notice, and the loop below then draws nothing.
    if (s.redes.isEmpty()) Text("Este router no tiene WiFi (o no se pudo leer).",
        color = Pz.text2, modifier = Modifier.padding(16.dp))
    s.redes.forEachIndexed { i, r ->
        if (i > 0) HorizontalDivider(color = Pz.borde)
        Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Wifi, null, tint = if (r.apagada) Pz.text3 else Pz.green)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank SSID falls back to the interface name, so an empty ssid with nombre
                // "wlan1" shows "wlan1".
                Text(r.ssid.ifBlank { r.nombre }, color = Pz.text,
                    fontWeight = FontWeight.SemiBold)
                Text("${r.nombre} · ${r.banda}" + if (r.apagada) " · apagada" else "",
                    color = Pz.text2, fontSize = 13.sp)
            }
            Boton2("Cambiar nombre o clave", Icons.Filled.Edit) { red.value = r }
            Spacer(Modifier.width(8.dp))
            // The switch is on when the network is not disabled. The new value v both picks the
            // message and is passed to prenderRed, so switching off calls prenderRed(r, false).
            Switch(checked = !r.apagada,
                onCheckedChange = { v -> hacer(scope, cargando, msj, e,
                    if (v) "Red prendida." else "Red apagada.") { it.prenderRed(r, v) } },
                colors = SwitchDefaults.colors(checkedTrackColor = Pz.green))
        }
    }
}
