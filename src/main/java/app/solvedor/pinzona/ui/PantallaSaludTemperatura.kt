/*
 * Shows the temperature in whole degrees, in red from 65 °C, with a status line below it.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.PantallaSaludTemperatura(t: Double?) {
    // Desde 65 °C se marca como caliente.
    Dato("Temperatura", t?.let { "${it.toInt()} °C" } ?: "—",
        color = if ((t ?: 0.0) >= 65) Pz.red else Pz.text)
    Text(
        when {
            // The null check runs first, so the 65 test only sees a number.
            t == null -> "Este modelo no la mide"
            // Uses the same threshold as the colour, on the raw Double, so 64.9 reads as 64 and
            // Normal.
            t >= 65 -> "Caliente"
            else -> "Normal"
        },
        color = Pz.text2, fontSize = 13.sp,
    )
}
