/*
 * Renders one row per entry in Rt.enLaNube, with dividers between rows. Each row shows an icon,
 * the model drawing, the name and a detail line. The row tap and the Conectar button make the same
 * two writes: the chosen entry goes into desdeCuenta and agregar becomes true.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.RouterNube
import app.solvedor.pinzona.data.Rt

/**
 * Lista de routers guardados en la nube: una fila por router con su dibujo, nombre, modelo y host.
 * Tocar la fila o pulsar "Conectar" abre el alta con los datos de ese router.
 */
@Composable
internal fun ColumnScope.RouterItems(desdeCuenta: MutableState<RouterNube?>, agregar: MutableState<Boolean>) {
    // Dividers go only before rows after the first, so there is none at the top, and an empty list
    // draws nothing.
    Rt.enLaNube.forEachIndexed { i, n ->
        if (i > 0) HorizontalDivider(color = Pz.borde)
        // clickable comes before padding, so taps on the padded area also count.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { desdeCuenta.value = n; agregar.value = true }
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Cloud, contentDescription = null, tint = Color(0xFF4C8DFF))
            Spacer(Modifier.width(12.dp))
            RouterDibujo(n.modelo, 40.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the width left over by the fixed-size items, which
            // keeps the button at the right edge.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(n.nombre, color = Pz.text, fontWeight = FontWeight.SemiBold)
                // Blank parts are filtered out so the joined line has no empty segments, e.g. a
                // blank host with a non-blank tunel gives "<modelo> · con acceso remoto".
                val partes = listOf(nombreComercial(n.modelo), n.host, if (n.tunel.isNotBlank()) "con acceso remoto" else "")
                    .filter { it.isNotBlank() }
                Text(partes.joinToString(" · "), color = Pz.text2, fontSize = 13.sp)
            }
            Boton2("Conectar", Icons.Filled.Link) { desdeCuenta.value = n; agregar.value = true }
        }
    }
}
