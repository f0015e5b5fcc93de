package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.FichaReal
import app.solvedor.pinzona.data.Rt

@Composable
private fun Resumen(g: Map<String, List<FichaReal>>) {
    Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
        // An empty map shows a single dash instead of an empty card.
        if (g.isEmpty()) Text("—", Modifier.padding(16.dp), color = Pz.text3)
        // Groups are listed by key in descending string order, so the order follows character
        // codes, not numbers; dividers go only between rows, never above the first.
        g.entries.sortedByDescending { it.key }.forEachIndexed { i, (k, v) ->
            if (i > 0) HorizontalDivider(color = Pz.borde)
            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Text(k, Modifier.weight(1f), color = Pz.text)
                // Each row shows the group's item count, then its total formatted in the principal
                // currency.
                Text("${v.size} · ${Dinero.fmt(Rt.total(v), Dinero.principal)}", color = Pz.text2)
            }
        }
    }
}
