/*
 * Renders a day-by-day table inside a column. A header row of fixed-width labels comes first, then
 * a divider and a row for each Monitoreo.Dia showing the date, drop count, offline time, packet
 * loss and measured speed. Missing or zero values show a dash.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Monitoreo

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Tabla de días: una cabecera y después una fila por cada día de [dias],
 * o un aviso cuando todavía no hay ninguno.
 */
@Composable
internal fun ColumnScope.ContenidoTarjetaDias(dias: List<Monitoreo.Dia>) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        // These widths must match the cell widths in each row below so the columns line up.
        listOf("Día" to 150, "Caídas" to 90, "Sin internet" to 140, "Paquetes perdidos" to 160)
            .forEach { (t, w) -> Text(t, color = Pz.text3, fontSize = 12.sp, modifier = Modifier.width(w.dp)) }
        Text("Velocidad medida", color = Pz.text3, fontSize = 12.sp)
    }
    // When the list is empty, only the header and this notice appear, because the loop below draws
    // nothing.
    if (dias.isEmpty()) Text(
        "Todavía no hay datos. El router hace una prueba cada hora; vuelve más tarde.",
        color = Pz.text3, modifier = Modifier.padding(16.dp)
    )
    // Formats as abbreviated Spanish weekday, day, and two-digit month, so the third of March ends
    // in "3/03".
    val fd = DateTimeFormatter.ofPattern("EEE d/MM", Locale.forLanguageTag("es"))
    dias.forEach { d ->
        HorizontalDivider(color = Pz.borde)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 9.dp)) {
            Text(d.dia.format(fd), color = Pz.text, modifier = Modifier.width(150.dp))
            Text(
                "${d.caidas}", color = if (d.caidas > 0) Pz.red else Pz.text, modifier = Modifier.width(90.dp)
            )
            Text(
                if (d.sinInternet.isZero) "—" else Monitoreo.texto(d.sinInternet),
                color = Pz.text2, modifier = Modifier.width(140.dp)
            )
            // A null loss counts as 0 for the colour, so it shows a dash in the normal colour. A
            // value of 7 shows "7 %" in gold.
            Text(
                d.perdida?.let { "$it %" } ?: "—",
                color = if ((d.perdida ?: 0) > 5) Pz.gold else Pz.text2, modifier = Modifier.width(160.dp)
            )
            // Uses one decimal, so 48.27 becomes "48.3 Mbps", with the separator taken from the
            // default locale.
            Text(d.velocidad?.let { "%.1f Mbps".format(it) } ?: "—", color = Pz.text2)
        }
    }
}
