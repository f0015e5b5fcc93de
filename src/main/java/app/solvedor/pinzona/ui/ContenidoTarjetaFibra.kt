/*
 * Renders the body of the Fibra card inside the caller's Column. It shows a single prender button
 * when srv is null, and otherwise a status row with two buttons. It never writes trabajando. It
 * only reads it to disable every button while it is true. Clicks go out only as true passed to
 * marcarConfigurar or marcarApagar, so the caller owns the follow-up and the busy flag.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Fibra

/**
 * Contenido de la tarjeta de Fibra: si el servidor PPPoE está prendido muestra
 * su interfaz, red y clientes conectados con botones para cambiarlo o apagarlo;
 * si no, ofrece prenderlo.
 */
@Composable
internal fun ColumnScope.ContenidoTarjetaFibra(
    srv: Fibra.Servidor?,
    estado: Fibra.Estado,
    trabajando: MutableState<Boolean>,
    marcarConfigurar: (Boolean) -> Unit,
    marcarApagar: (Boolean) -> Unit,
) {
    // A null srv selects the off branch, and estado is not read here.
    if (srv == null) {
        Text("El servidor PPPoE todavía no está prendido en este router.", color = Pz.text2)
        // Reading trabajando.value during composition makes the button re-enable itself when the
        // caller resets the state.
        Boton(
            "Prender servidor PPPoE", Icons.Filled.Cable,
            Modifier.padding(top = 10.dp),
            enabled = !trabajando.value
        ) { marcarConfigurar(true) }
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text all leftover width, so the two buttons stay at their
            // natural size on the right.
            Column(Modifier.weight(1f)) {
                Text("● Prendido en ${srv.interfaz}", color = Pz.green, fontWeight = FontWeight.SemiBold)
                // Only connected clients are counted for the first number, while the total uses
                // every client. For example, 5 clients with 2 conectado gives the count 2 de 5.
                // The página and tarea suffixes are appended in that order, each only when its
                // flag is true.
                Text(
                    "Red ${srv.red} · ${cuenta(estado.clientes.count { it.conectado }, "cliente conectado", "clientes conectados")} de ${estado.clientes.size}" +
                        (if (srv.pagina) " · con página de corte" else "") +
                        (if (srv.tarea) " · corte automático cada hora" else ""),
                    color = Pz.text2, fontSize = 13.sp,
                )
            }
            // This uses the same callback as the prender button, so one caller flow handles both
            // the first setup and later changes.
            Boton2("Cambiar puerto o red", Icons.Filled.Edit, enabled = !trabajando.value) { marcarConfigurar(true) }
            Spacer(Modifier.width(8.dp))
            Boton2(
                "Apagar", Icons.Filled.PowerSettingsNew, color = Pz.red,
                enabled = !trabajando.value,
            ) { marcarApagar(true) }
        }
    }
}
