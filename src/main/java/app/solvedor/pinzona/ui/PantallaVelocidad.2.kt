package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Velocidad

/**
 * One row per device: icon, title and details, limit/group chips, current rate and usage, then
 * edit and remove actions. The actions are disabled when activo is false.
 */
@Composable
private fun FilaEquipo(
    q: Velocidad.Equipo,
    grupo: String?,
    activo: Boolean,
    onEditar: () -> Unit,
    onQuitar: () -> Unit,
) {
    // A device counts as running when its combined down and up rate is above zero; this only picks
    // the icon tint.
    val corrida = q.rateBajada + q.rateSubida > 0
    Row(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            when {
                // A non-blank ficha outranks libre for the icon, so a device with both shows the
                // ticket icon.
                q.ficha.isNotBlank() -> Icons.Filled.ConfirmationNumber
                q.libre -> Icons.Filled.LockOpen
                else -> Icons.Filled.Devices
            },
            contentDescription = null,
            tint = if (corrida) Pz.green else Pz.text3,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(q.titulo, color = Pz.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Blank ip and ficha are dropped, and the ficha is skipped when it equals the title so
            // it isn't shown twice.
            Text(
                listOfNotNull(
                    q.ip.takeIf { it.isNotBlank() },
                    q.mac,
                    q.ficha.takeIf { it.isNotBlank() && it != q.titulo }?.let { "ficha $it" },
                    "internet libre".takeIf { q.libre },
                ).joinToString(" · "),
                color = Pz.text3,
                fontSize = 12.sp,
                maxLines = 1,
            )
            // Chips: su tope y, si lo hay, el grupo al que pertenece.
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (q.conTope) Chip("Tope " + topeTexto(q.bajada, q.subida), Pz.gold)
                // The grupo parameter drives this chip, while the button label below checks
                // q.grupo instead.
                grupo?.let { g -> Chip("Grupo: $g", Pz.blue) }
            }
        }
        // Lo que corre ahora y lo que ha gastado.
        Column(Modifier.width(170.dp), horizontalAlignment = Alignment.End) {
            // Rates appear only when measured, so an unmeasured device shows no rate line rather
            // than zeros.
            if (q.medido) {
                Text(
                    "↓ " + velocidad(q.rateBajada) + "  ↑ " + velocidad(q.rateSubida),
                    color = Pz.text,
                    fontSize = 13.sp,
                )
            }
            // Usage is hidden while the down plus up total is zero.
            if (q.bytesBajada + q.bytesSubida > 0) {
                Text(
                    "Gastó " + bytesTexto(q.bytesBajada + q.bytesSubida),
                    color = Pz.text2,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Editar: el texto cambia según ya tenga tope o grupo.
        Boton2(
            if (q.conTope || q.grupo != null) "Cambiar" else "Poner límite",
            Icons.Filled.Speed,
            enabled = activo,
            onClick = onEditar,
        )
        // The remove button appears only when the device has a cola.
        if (q.cola != null) {
            Spacer(Modifier.width(6.dp))
            // Quitar límite.
            IconButton(onQuitar, enabled = activo) {
                Icon(Icons.Filled.RemoveCircleOutline, "Quitar el límite", tint = Pz.text2)
            }
        }
    }
}
