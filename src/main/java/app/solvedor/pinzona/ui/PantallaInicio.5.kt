/*
 * Shows two home-screen notice cards that read and write shared top-level state rather than taking
 * parameters. The customer card shows `clienteEstado.mensajePerdido` until Close empties it. The
 * owner card counts `negociosPendientes` and is hidden in co-supervisor mode or while
 * `autoTabNegocios` is set. Tapping it calls `lanzarTabNegocios` and then opens the menu.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Rt

@Composable
fun TarjetaMensajeCliente() {
    // `isBlank` also covers the empty string written by Close, so after a dismissal this early
    // return hides the card. A message made only of spaces is never shown.
    if (clienteEstado.mensajePerdido.isBlank()) return
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Pz.orange.copy(alpha = 0.16f))
            .padding(14.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Message, null, tint = Pz.orange)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(clienteEstado.mensajePerdido, color = Pz.text, fontSize = 14.sp)
        }
        // `copy` keeps every other field of `clienteEstado` and only clears the message, which
        // then hits the blank check above.
        TextButton({ clienteEstado = clienteEstado.copy(mensajePerdido = "") }) {
            Text("Cerrar", color = Pz.text2)
        }
    }
}

/**
 * Tarjeta dueño: hay negocios POR APROBAR. NO los lista aquí: reusa el MISMO
 * guiado que usa la vendedora (resaltar Aprobaciones del menú) y ambos quitan
 * el mensaje.
 */
@Composable
fun TarjetaNegociosPendientes() {
    // Both flags suppress the card no matter how many businesses are pending.
    if (ModoVendedora.coSupervisora || autoTabNegocios) return
    val pendientes = negociosPendientes.size
    // An empty list gives a size of 0, so the card is not drawn at all.
    if (pendientes <= 0) return
    // Solo MOSTRAR el aviso. El DESTELLO del botón Aprobaciones lo arma
    // lanzarTabNegocios al ABRIR el panel (nunca en silencio al aparecer el
    // aviso). ENTRAR al panel lo apaga.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Pz.orange.copy(alpha = 0.16f))
            .clickable(role = Role.Button) {
                // `lanzarTabNegocios` runs first, and only then is `menuAbierto` set to open the
                // menu.
                lanzarTabNegocios()
                menuAbierto = true
            }
            .padding(14.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Store, null, tint = Pz.orange)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The noun follows the count, for example 1 gives "1 negocio esperando aprobación" and
            // 3 gives "3 negocios esperando aprobación".
            Text(
                "$pendientes ${if (pendientes == 1) "negocio" else "negocios"}" +
                    " esperando aprobación", color = Pz.text, fontWeight = FontWeight.Bold
            )
            Text(
                "Abre el menú y aprueba o rechaza.", color = Pz.text2, fontSize = 13.sp
            )
        }
    }
}
