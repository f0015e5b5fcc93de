/*
 * Draws one selectable row for the network interface at index k of the shared Estado, for use
 * inside a lazy list. The chosen interface lives in the MutableState passed in: tapping the row or
 * its radio button stores this row's interface there. Recomposition then tints and checks only the
 * row whose interface equals the stored value. An interface with a problema is dimmed and shows
 * that text in gold, and one without shows "Libre" in green.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Fibra

/** @brief Fila de interfaz de red en el diálogo de servidor. */
internal class DialogoServidorItem(
    private val s: Fibra.Estado, private val interfaz: MutableState<Fibra.Interfaz?>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, k: Int) {
        // The interface is looked up by index on every recomposition, so the row follows whatever
        // s.interfaces holds at that moment.
        val x = s.interfaces[k]
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(5.dp))
                .clickable { interfaz.value = x }
                .background(
                    if (x != interfaz.value) Color.Transparent
                    else Pz.green.copy(alpha = 0.1f)
                )
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Its onClick repeats the row's click, so tapping the button itself also selects this
            // interface.
            RadioButton(
                selected = x == interfaz.value,
                onClick = { interfaz.value = x },
                colors = RadioButtonDefaults.colors(selectedColor = Pz.green)
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = x.nombre,
                    color = if (x.problema == null) Pz.text else Pz.text3,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = x.detalle,
                    color = Pz.text3,
                    fontSize = 12.sp
                )
            }
            // A null problema marks the interface as free, so that case gets a fixed label.
            val problema = x.problema ?: "Libre"
            Text(
                text = problema,
                color = if (x.problema == null) Pz.green else Pz.gold,
                fontSize = 12.sp
            )
        }
    }
}
