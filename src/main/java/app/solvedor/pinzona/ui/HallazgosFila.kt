/*
 * Renders security findings as rows inside the calling column, each with an icon and colour chosen
 * by level, a title and a detail line. Non-green findings that carry a fix also get a button that
 * runs the fix through hacer. The button receives the caller's scope and its loading, message and
 * findings states, and it stays disabled while the loading flag is true.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.mikrotik.Seguridad

import kotlinx.coroutines.CoroutineScope

// Cada hallazgo: icono de estado + título + explicación, y un botón con su
// arreglo si lo tiene y no está en verde.
@Composable
internal fun ColumnScope.HallazgosFila(
    hallazgos: List<Seguridad.Hallazgo>,
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    mensaje: MutableState<Pair<String, Tipo>?>,
    hallazgosState: MutableState<List<Seguridad.Hallazgo>?>,
) {
    // A divider goes only before rows after the first, so there is none above the first row or
    // below the last.
    hallazgos.forEachIndexed { i, x ->
        if (i > 0) HorizontalDivider(color = Pz.borde)
        Row(
            Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon and colour are picked together from the level, so AMARILLO gives Warning tinted
            // gold and ROJO gives GppBad tinted red.
            val (icono, color) = when (x.nivel) {
                Seguridad.Nivel.VERDE -> Icons.Filled.CheckCircle to Pz.green
                Seguridad.Nivel.AMARILLO -> Icons.Filled.Warning to Pz.gold
                Seguridad.Nivel.ROJO -> Icons.Filled.GppBad to Pz.red
            }
            Icon(icono, contentDescription = null, tint = color)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text all leftover width, which pushes any fix button to the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(x.titulo, color = Pz.text, fontWeight = FontWeight.SemiBold)
                Text(x.detalle, color = Pz.text2, fontSize = 13.sp)
            }
            // A button appears only when arreglo is non-null and the level is not VERDE, and the
            // arreglo text is its label.
            x.arreglo?.takeIf { x.nivel != Seguridad.Nivel.VERDE }?.let { arreglo ->
                Boton(arreglo, icono = Icons.Filled.Shield, enabled = !cargando.value) {
                    // The success message prefixes the finding's title, and the fix call for this
                    // finding is handed to hacer as a lambda.
                    hacer(scope, cargando, mensaje, hallazgosState,
                        "Arreglado: ${x.titulo}") { arreglarHallazgo(x) }
                }
            }
        }
    }
}
