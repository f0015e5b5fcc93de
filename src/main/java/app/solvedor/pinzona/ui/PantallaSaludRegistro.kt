/*
 * Shows a summary and a list of the power outages stored in a Monitoreo.Registro. The caller
 * supplies the outage hours as mes, since this class does not compute them. The monthly count is
 * derived from each outage's end time, and each row is built only from the fields present on that
 * outage.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Monitoreo

import java.time.LocalDate

internal class PantallaSaludRegistro(private val registro: Monitoreo.Registro, private val mes: Double) {
    @Composable
    operator fun invoke(col: ColumnScope) = with(col) {
        // An outage counts toward this month only if its hasta falls in the current calendar
        // month. For example, one that began late last month and ended on the 2nd of this month is
        // counted, while one with no hasta is never counted. The mes value is shown with one
        // decimal, so 3.46 becomes 3.5, and the decimal separator follows the device's default
        // locale.
        Text(
            if (registro.apagones.isEmpty()) "Ningún apagón anotado desde que se activó el registro."
            else "${cuenta(registro.apagones.count { it.hasta?.withDayOfMonth(1)?.toLocalDate() == LocalDate.now().withDayOfMonth(1) }, "apagón", "apagones")} este mes · ${"%.1f".format(mes)} horas sin luz",
            color = Pz.text,
            fontWeight = FontWeight.SemiBold
        )
        // Only the 15 most recent outages are listed
        registro.apagones.take(15).forEach { a ->
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.PowerOff, null, Modifier.size(18.dp), Pz.gold)
                Spacer(Modifier.width(8.dp))
                // A missing desde switches to the unknown-hour wording. A missing hasta or
                // duracion simply drops that segment, so an outage with no fields set still
                // produces one line.
                val txt = buildString {
                    append(
                        a.desde?.let { "Se fue la luz cerca de las ${it.format(Monitoreo.FECHA)}" }
                            ?: "Se fue la luz (hora desconocida)"
                    )
                    append(a.hasta?.let { " · volvió ${it.format(Monitoreo.FECHA)}" } ?: "")
                    a.duracion?.let { append(" · ${Monitoreo.texto(it)} sin servicio") }
                }
                Text(txt, color = Pz.text2, fontSize = 13.sp)
            }
        }
        // This note explains why the departure time in each row is approximate and when the
        // unknown-hour text appears.
        Text(
            "La hora en que se fue es aproximada (el router avisa que está vivo cada 10 minutos). Si el router no tiene hora por internet, sale «hora desconocida».",
            Modifier.padding(top = 8.dp),
            Pz.text3,
            fontSize = 12.sp
        )
    }
}
