/*
 * Shows the voltaje to one decimal, in red at 10.5 V or less, with a status line below it.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Monitoreo

@Composable
internal fun ColumnScope.PantallaSaludVoltaje(s: Monitoreo.Salud?) {
    // In the colour test a null voltaje becomes 99.0, so it never turns red. String.format uses
    // the default locale, so the decimal mark may be a comma.
    Dato(
        "Voltaje",
        s?.voltaje?.let { String.format("%.1f V", it) } ?: "—",
        color = if ((s?.voltaje ?: 99.0) <= 10.5) Pz.red else Pz.text,
    )
    Text(
        when {
            // Once this branch fails, s.voltaje is smart-cast to a non-null value.
            s?.voltaje == null -> "Este modelo no lo mide"
            s.voltaje <= 10.5 -> "Le llega poco"
            else -> "Bien"
        },
        color = Pz.text2, fontSize = 13.sp,
    )
}
