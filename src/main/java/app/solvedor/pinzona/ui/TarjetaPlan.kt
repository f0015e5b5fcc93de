/*
 * Draws one plan in a column card with its name, a time and price line, and a Crear button;
 * pressing the button puts the plan into the shared crear state.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.impresion.durTexto

/** Un plan en la lista: su tiempo/precio como texto y el botón para crear una ficha suya. */
@Composable
private fun ColumnScope.TarjetaPlan(p: PlanRouter, crear: MutableState<PlanRouter?>) {
    Text(p.bonito, color = Pz.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    // listOfNotNull drops the time part when segundos is null and the price part when monto is
    // null, so this line can be empty; " corrido" is added only when corrido is exactly true.
    Text(
        listOfNotNull(
            p.segundos?.let { durTexto(it) + if (p.corrido == true) " corrido" else "" },
            p.monto?.let { Dinero.texto(p.montos) },
        ).joinToString(" · "),
        color = Pz.text2,
        fontSize = 13.sp,
        maxLines = 2,
    )
    // Weight 1f takes the leftover height, which pushes the button to the bottom of the column.
    Spacer(Modifier.weight(1f))
    Boton("Crear", Icons.Filled.Add, onClick = { crear.value = p })
}
