/*
 * Shows each string in resultado as a line with a check mark, one Text per entry, in list order.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ListaResultados(
    resultado: MutableState<List<String>?>
) {
    // The !! means callers must render this only when resultado holds a list. A null value throws,
    // and an empty list shows nothing.
    for (linea in resultado.value!!) {
        Text("✓ $linea", color = Pz.text, modifier = Modifier.padding(vertical = 3.dp))
    }
}
