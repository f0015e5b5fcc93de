/*
 * Renders the balancing settings inside a caller's Column, reading and writing the client count,
 * mode and line list held on b. One radio row is drawn per Balanceo.Modo entry, and a tap anywhere
 * on a row writes that mode to b.modo. The summary shown below the rows depends on b.modo: the
 * split mode shows the share from Balanceo.repartoTexto, and RESPALDO shows the line order.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Balanceo

/**
 * Equilibrador: pide cuántos clientes hay, deja elegir el modo (respaldo, repartir
 * o repartir con bancos por la línea venezolana) y muestra el reparto o el orden de las líneas.
 */
class PantallaBalanceoTarjeta(private val b: Bal) {

    @Composable
    fun ColumnScope.Contenido() {
        Campo(
            label = "¿Cuántos clientes tiene, más o menos?",
            valor = b.clientes,
            onChange = { nuevo -> b.clientes = nuevo.filter { it.isDigit() }.take(4) },
            modifier = Modifier.width(320.dp),
            numero = true,
        )
        Spacer(Modifier.height(8.dp))

        // Rows follow the enum's declaration order, and the selected row is the one equal to
        // b.modo.
        Balanceo.Modo.entries.forEach { m ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { b.modo = m }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = b.modo == m,
                    onClick = { b.modo = m },
                    colors = RadioButtonDefaults.colors(selectedColor = Pz.green),
                )
                Column {
                    Text(
                        m.texto + if (m == Balanceo.Modo.RESPALDO) "  (recomendado)" else "",
                        color = Pz.text,
                    )
                    Text(
                        when (m) {
                            Balanceo.Modo.RESPALDO ->
                                "Usa el primero; si se cae, pasa solo al otro. Lo más estable."
                            Balanceo.Modo.REPARTIR ->
                                "Usa todos a la vez según la velocidad de cada uno. Cada cliente queda fijo en una línea (el banco y las videollamadas no se caen)."
                            Balanceo.Modo.REPARTIR_BANCOS ->
                                "Reparte, y los bancos y páginas del gobierno van siempre por la línea venezolana."
                        },
                        color = Pz.text2,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // This condition and the next are complements, so exactly one summary line appears. For
        // lines named A and B, the text is "A · B = " followed by repartoTexto's output and " %".
        if (b.modo != Balanceo.Modo.RESPALDO) {
            Text(
                "Reparto según la bajada: " +
                    b.lineas.joinToString(" · ") { it.nombre } + " = " +
                    Balanceo.repartoTexto(b.lineas) + " %",
                modifier = Modifier.padding(top = 6.dp),
                color = Pz.green, fontSize = 13.sp,
            )
        }
        if (b.modo == Balanceo.Modo.RESPALDO) {
            // The arrow-joined list follows b.lineas order, and the first entry is treated as the
            // primary line.
            Text(
                "Orden: " +
                    b.lineas.joinToString(" → ") { it.nombre } +
                    " (el primero es el principal; cambia el orden con las flechas de cada internet).",
                modifier = Modifier.padding(top = 6.dp),
                color = Pz.text2, fontSize = 13.sp,
            )
        }
    }
}
