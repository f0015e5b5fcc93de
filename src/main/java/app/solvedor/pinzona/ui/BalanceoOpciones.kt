/*
 * Draws one selectable row for each Balanceo.Uso value and writes the chosen value back into
 * balancer.uso, which also drives which radio mark is shown. Below the rows, a warning appears
 * when the combined option is chosen and Balanceo.aguantaFichas rejects the current model,
 * connection count and client count.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Balanceo

/**
 * Elige qué hace el MikroTik y advierte si no aguanta
 * también las fichas según el modelo y la carga.
 */
@Composable
internal fun BalanceoOpciones(balancer: Bal) {
    // Rows follow the enum's declaration order.
    Balanceo.Uso.entries.forEach { u ->
        Row(
            Modifier.fillMaxWidth().clickable { balancer.uso = u }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button repeats the row's click handler, so tapping either one selects the
            // option.
            RadioButton(balancer.uso == u, { balancer.uso = u },
                colors = RadioButtonDefaults.colors(selectedColor = Pz.green))
            Column {
                // Only SOLO_BALANCEO gets the recommended suffix and the bold weight.
                Text(u.texto + if (u == Balanceo.Uso.SOLO_BALANCEO) "  (recomendado)" else "",
                    color = Pz.text,
                    fontWeight = if (u == Balanceo.Uso.SOLO_BALANCEO) FontWeight.SemiBold else FontWeight.Normal)
                // A new Uso entry needs a branch here, because this when is used as a value and
                // must cover every entry.
                Text(when (u) {
                    Balanceo.Uso.SOLO_BALANCEO ->
                        "Une los internet y entrega uno solo por un puerto. Detrás conectas lo que quieras: el MikroTik de fichas, un switch, una OLT…"
                    Balanceo.Uso.CON_FICHAS ->
                        "El mismo router balancea y vende fichas. Solo si el modelo y los clientes lo aguantan."
                    Balanceo.Uso.FICHAS_DETRAS ->
                        "Igual que «solo balanceo»; después agregas el router de fichas a PinZona."
                }, color = Pz.text2, fontSize = 13.sp)
            }
        }
    }
    // Client text that is empty or not numeric counts as 0. For example, "abc" becomes 0 and "25"
    // becomes 25.
    val cl = balancer.clientes.toIntOrNull() ?: 0
    // The check runs again on every recomposition and only for CON_FICHAS.
    if (balancer.uso == Balanceo.Uso.CON_FICHAS &&
        !Balanceo.aguantaFichas(balancer.modelo, balancer.cuantas, cl)) {
        Aviso("Con ${balancer.cuantas} internet y ~$cl clientes, este router no debería llevar también las fichas. Mejor un MikroTik aparte para balancear.",
            Tipo.AVISO, Modifier.padding(top = 6.dp))
    }
}
