/*
 * Lists the advice from Balanceo.recomendacion as bullets, then adds a note about mobile backup
 * when any line is MOVIL.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Balanceo

/** Consejos según el modelo, las líneas, los clientes y el modo. */
@Composable
internal fun ColumnScope.Recomendaciones(b: Bal) {
    // Client text that is not a number, such as "abc", counts as 0 clients.
    val recs = Balanceo.recomendacion(b.modelo, b.cuantas, b.clientes.toIntOrNull() ?: 0, b.modo)
    recs.forEach { Text("• $it", color = Pz.text, fontSize = 14.sp,
        modifier = Modifier.padding(vertical = 2.dp)) }
    // The note is added once, however many lines are MOVIL.
    if (b.lineas.any { it.tipo == Balanceo.Tipo.MOVIL })
        Text("• La línea 4G/5G va de respaldo y sus pruebas son cortas, para no gastar datos.",
            color = Pz.text, fontSize = 14.sp)
}
