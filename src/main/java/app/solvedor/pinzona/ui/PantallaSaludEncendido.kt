/*
 * Fills a health column with the encendido value, formatted by tiempoBonito, and shows the model
 * below it, cut to one line.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Monitoreo

@Composable
internal fun ColumnScope.PantallaSaludEncendido(s: Monitoreo.Salud?) {
    // If either the Salud or its encendido is null, a dash is shown.
    Dato("Prendido hace", s?.encendido?.let { tiempoBonito(it) } ?: "—")
    Text(
        s?.modelo ?: "", color = Pz.text2, fontSize = 13.sp,
        maxLines = 1,
    )
}
