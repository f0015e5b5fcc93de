/*
 * Renders the body of an alerts card from a shared MutableState that holds a nullable list of
 * alerts. Because invoke reads ultimas.value during composition, the card recomposes whenever its
 * owner assigns a new list. A null list shows a read-failure message and an empty list shows a
 * waiting message. Otherwise each alert becomes one row with a type icon, a title, a router and
 * detail line, and its time.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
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
import app.solvedor.pinzona.data.Alertas

/** Contenido de la tarjeta de avisos: lista de los últimos avisos recibidos. */
class ContenidoTarjetaAlertas(private val ultimas: MutableState<List<Alertas.Alerta>?>) {
    /**
     * As an operator, invoke lets the owner call the instance directly like a composable function
     * from inside a column.
     */
    @Composable
    operator fun invoke(tarjeta: ColumnScope) {
        // The state is read once, so the null check, the empty check and the loop all see the same
        // list.
        val l = ultimas.value
        when {
            l == null -> Text(
                "No se pudieron leer los avisos (¿hay internet?).",
                color = Pz.text2,
                modifier = Modifier.padding(16.dp)
            )
            l.isEmpty() -> Text(
                "Todavía no hay avisos. Cuando el router avise algo, aparece aquí.",
                color = Pz.text2,
                modifier = Modifier.padding(16.dp)
            )
            // Se muestran como mucho 30 avisos.
            else -> l.take(30).forEachIndexed { i, a ->
                if (i > 0) HorizontalDivider(color = Pz.borde)
                Row(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Any unrecognised tipo string falls to the gold warning icon, so a new alert
                    // type still shows up without a change here.
                    val (icono, color) = when (a.tipo) {
                        "caida" -> Icons.Filled.WifiOff to Pz.red
                        "vuelta" -> Icons.Filled.Wifi to Pz.green
                        "reinicio" -> Icons.Filled.RestartAlt to Pz.blue
                        else -> Icons.Filled.GppMaybe to Pz.gold
                    }
                    // The null content description treats the icon as decorative, since the title
                    // text beside it names the alert.
                    Icon(icono, null, tint = color)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives this column the leftover width, which keeps the time column
                    // against the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            Alertas.titulo(a.tipo),
                            color = Pz.text,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Blank parts are dropped before joining, so router "R1" with an empty
                        // detail shows just "R1" with no dangling separator. If both are blank,
                        // the line is empty.
                        Text(
                            listOf(a.router, a.detalle).filter { t -> t.isNotBlank() }
                                .joinToString(" · "),
                            color = Pz.text2,
                            fontSize = 13.sp
                        )
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // Only the first 16 characters of cuando are shown, and shorter strings
                        // appear whole.
                        Text(
                            a.cuando.take(16),
                            color = Pz.text3,
                            fontSize = 12.sp
                        )
                        // Un aviso no enviado se marca como repetido.
                        if (!a.enviada) Text(
                            "repetido: no se volvió a avisar",
                            color = Pz.text3,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}
