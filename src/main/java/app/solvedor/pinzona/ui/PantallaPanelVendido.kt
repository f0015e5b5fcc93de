/*
 * Shows today's total sales as a USD card, with a muted second line when a second currency and a
 * rate are available.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa

@Composable
fun ColumnScope.PantallaPanelVendido(total: Double) {
    // Dinero.texto can join two amounts with " · "; the card keeps the part before it.
    Dato(
        titulo = "Vendido hoy (todos)",
        valor =
            Dinero
                .texto(total, Divisa.USD)
                .substringBefore(" · "),
        color = Pz.green,
    )
    if (Dinero.segunda != null && Dinero.hayTasa) {
        Text(
            Dinero
                .texto(total, Divisa.USD)
                .substringAfter(" · "),
            color = Pz.text2,
            fontSize = 13.sp,
        )
    }
}
