/*
 * Shows an optional "coming soon" section that lists upcoming features as cards in rows of three,
 * all taken from the private list VIENE. When the list is empty, the composable draws nothing.
 * Each entry supplies its own icon, accent color, title and text, and the shared colors come from
 * Pz.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Vacío = la sección no se muestra. Para volver a mostrarla, agrega entradas a
// esta lista.
private val VIENE = emptyList<Viene>()

@Composable
fun Proximamente(modifier: Modifier = Modifier) {
    // Returning before any layout means an empty list gives no UI at all, not even the header. The
    // caller's modifier and the top padding are dropped too.
    if (VIENE.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth().padding(top = 18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.RocketLaunch, null, Modifier.size(18.dp), tint = Pz.green)
            Spacer(Modifier.width(8.dp))
            Text("Próximamente en PinZona", color = Pz.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(
            "Lo que viene en las próximas actualizaciones para computadora.",
            color = Pz.text3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 8.dp),
        )
        // chunked(3) splits the entries into rows of at most three. For example, seven entries
        // give rows of 3, 3 and 1.
        VIENE.chunked(3).forEach { fila ->
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                fila.forEach { v ->
                    Column(
                        modifier = Modifier.weight(1f).height(176.dp).clip(RoundedCornerShape(10.dp)).background(Pz.tarjeta)
                            .border(1.dp, Pz.borde, RoundedCornerShape(10.dp)).padding(14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon sits at full color inside a circle of the same color at 15%
                            // alpha.
                            Box(
                                Modifier.size(34.dp).clip(CircleShape).background(v.color.copy(alpha = 0.15f)),
                                contentAlignment = Alignment.Center,
                            ) { Icon(v.icono, null, Modifier.size(19.dp), tint = v.color) }
                            // This weighted spacer pushes the PRÓXIMAMENTE tag to the right edge
                            // of the card.
                            Spacer(Modifier.weight(1f))
                            Text(
                                "PRÓXIMAMENTE", color = Pz.text3, fontSize = 9.sp,
                                fontWeight = FontWeight.Black, letterSpacing = 1.2.sp,
                                modifier = Modifier.clip(RoundedCornerShape(4.dp)).border(1.dp, Pz.borde, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                        Text(v.titulo, color = Pz.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
                        Text(v.texto, color = Pz.text2, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
                // A short last row is padded with empty weighted spacers so its cards keep a third
                // of the width. A row of one card gets two spacers. spacedBy also puts gaps
                // between the spacers, so the cards line up with the full rows above.
                repeat(3 - fila.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
