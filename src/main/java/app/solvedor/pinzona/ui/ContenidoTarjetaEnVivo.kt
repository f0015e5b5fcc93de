/*
 * Renders the live-connections card body inside a Column: a placeholder when the list is empty,
 * otherwise one row per EnVivo entry showing name, addresses, speeds, usage, connected time and
 * actions. The Expulsar and Bloquear buttons pass the shared scope, the msj state, a success text
 * and a command block to hacer, and AccionesConectado writes its text into the same msj state.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Equipos

import kotlinx.coroutines.CoroutineScope

// Contenido de la tarjeta: una fila por cada equipo conectado.
@Composable
internal fun ColumnScope.ContenidoTarjetaEnVivo(lista: List<EnVivo>, scope: kotlinx.coroutines.CoroutineScope, msj: MutableState<String>) {
    // The empty-list text does not return early, because forEachIndexed simply draws nothing for
    // an empty list.
    if (lista.isEmpty()) {
        Text("Nadie conectado ahora.", Modifier.padding(16.dp), color = Pz.text2)
    }
    // A divider goes only before the second and later rows, so n entries get n−1 dividers.
    lista.forEachIndexed { i, v ->
        if (i > 0) HorizontalDivider(color = Pz.borde)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // When Equipos gives a blank name for the MAC, the user field is shown instead in
            // monospace, and the second line drops the Ficha prefix.
            val equipo = Equipos.nombre(v.mac)
            Column(Modifier.width(200.dp)) {
                Text(
                    equipo.ifBlank { v.usuario },
                    color = Pz.text, fontWeight = FontWeight.SemiBold,
                    fontFamily = if (equipo.isBlank()) FontFamily.Monospace else null,
                    maxLines = 1,
                )
                Text(
                    (if (equipo.isNotBlank()) "Ficha ${v.usuario} · " else "") +
                        "${v.ip} · ${v.mac}",
                    color = Pz.text3, fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            Column(Modifier.width(150.dp)) {
                // Download speed turns gold only above 3,000,000, so exactly 3,000,000 keeps the
                // normal color.
                Text("↓ ${velocidad(v.bajaBps)}", color = if (v.bajaBps > 3_000_000L) Pz.gold else Pz.text)
                Text("↑ ${velocidad(v.subeBps)}", color = Pz.text2, fontSize = 12.sp)
            }
            Text("Usó ${megas(v.total)}", color = Pz.text2, modifier = Modifier.width(110.dp))
            // The remaining-time part is appended only when queda is not blank.
            Text(
                "Conectado ${v.tiempo}" + (if (v.queda.isNotBlank()) " · le queda ${v.queda}" else ""),
                color = Pz.text3, fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = {
                hacer(scope, msj, "${v.usuario} expulsado (puede volver a entrar con su ficha).") { c ->
                    c.comando("/ip/hotspot/active/remove", mapOf(".id" to v.id))
                }
            }) { Text("Expulsar") }
            // Bloquear is shown only when the row has a MAC, because the blocked binding is keyed
            // on it.
            if (v.mac.isNotBlank()) {
                TextButton(onClick = {
                    hacer(scope, msj, "Equipo ${v.mac} bloqueado. Se desbloquea en Herramientas → Equipos con paso libre.") { c ->
                        c.agregar("/ip/hotspot/ip-binding/add", mapOf("mac-address" to v.mac, "type" to "blocked", "comment" to "PinZona: bloqueado"))
                        // The session is removed only after the blocked binding is added, and both
                        // steps run inside the same block.
                        c.comando("/ip/hotspot/active/remove", mapOf(".id" to v.id))
                    }
                }) { Text("Bloquear") }
            }
            // Only the callback's text is kept, and its second argument is ignored.
            AccionesConectado(Conectado(v.usuario, v.ip, v.mac)) { t, _ -> msj.value = t }
        }
    }
}
