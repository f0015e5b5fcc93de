/*
 * Shows one priority level's share of the byte counts in uso, first as a percentage of total and
 * then in whole megabytes.
 */
package app.solvedor.pinzona.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Prioridad

@Composable
internal fun PrioridadDatoTarjeta(
    t: String,
    n: Prioridad.Nivel,
    total: Long,
    uso: MutableState<Map<Prioridad.Nivel, Long>>,
) {
    val b = uso.value[n] ?: 0L
    // Integer percentage, truncated: 3 of 7 bytes gives 42 %. With nothing counted yet it is 0 %.
    Dato(t, "${if (total > 0) b * 100 / total else 0} %")
    // Counts 1 MB as 1,048,576 bytes and truncates, so 3,000,000 bytes shows as 2 MB. A level
    // missing from uso shows 0 MB.
    Text("${(uso.value[n] ?: 0L) / 1_048_576} MB", color = Pz.Text3, fontSize = 12.sp)
}
