/*
 * Shows the cpu reading as a percentage, with the free memory in MB on the line below.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Monitoreo

@Composable
internal fun ColumnScope.PantallaSaludProcesador(s: Monitoreo.Salud?) {
    Dato("Procesador", s?.cpu?.let { "$it %" } ?: "—")
    // Divides ramLibre by 1024 * 1024 (1,048,576) to get MB; a null value leaves the line empty.
    Text(
        s?.ramLibre?.let { "Memoria libre ${it / (1024 * 1024)} MB" } ?: "",
        color = Pz.text2, fontSize = 13.sp,
    )
}
