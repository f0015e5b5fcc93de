/*
 * Draws the body of the groups card from a Velocidad.Estado snapshot: a hint when there are no
 * groups, one row per group with its device count, cap and live rates, and a button to create a
 * group. No button acts by itself. Each click only writes to one of the MutableState holders
 * passed in, and whoever observes those holders reacts. Every button is disabled while trabajando
 * is true.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Workspaces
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

import app.solvedor.pinzona.data.Velocidad

// Contenido de la tarjeta de grupos: lista de grupos y botón para crear uno nuevo.
internal class PantallaVelocidadGrupos(
    private val estado: Velocidad.Estado,
    private val trabajando: MutableState<Boolean>,
    private val grupoEditar: MutableState<Velocidad.Grupo?>,
    private val quitarGrupo: MutableState<Velocidad.Grupo?>,
    private val grupoNuevo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The hint is added before the rest, not in place of it. With no groups the loop below
        // draws nothing, and the new-group button still appears.
        if (estado.grupos.isEmpty()) {
            Text(
                "Todavía no hay grupos. Un grupo reparte un mismo tope entre " +
                    "varios equipos.",
                Modifier.padding(16.dp), color = Pz.text2)
        }
        // Dividers go only between rows (i > 0), so three groups get two dividers. The divider
        // after the loop separates the last row from the button.
        estado.grupos.forEachIndexed { i, g ->
            if (i > 0) HorizontalDivider(color = Pz.borde)
            Row(
                Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Workspaces, null, tint = Pz.blue)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the leftover width, which pushes both buttons
                // to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(g.nombre, color = Pz.text, fontWeight = FontWeight.SemiBold)
                    // The count comes from the size of the group's MAC list. The cap uses the
                    // configured bajada/subida, while the arrows show the live
                    // rateBajada/rateSubida.
                    Text(
                        cuenta(g.macs.size, "equipo", "equipos") + " · tope " +
                            topeTexto(g.bajada, g.subida) + " · ahora ↓ " +
                            velocidad(g.rateBajada) + " ↑ " + velocidad(g.rateSubida),
                        color = Pz.text2, fontSize = 13.sp,
                    )
                }
                // This only stores the group in grupoEditar. The actual editing happens wherever
                // that state is observed.
                Boton2("Cambiar", Icons.Filled.Edit, enabled = !trabajando.value,
                    onClick = { grupoEditar.value = g })
                Spacer(Modifier.width(8.dp))
                // Removal works the same way through quitarGrupo. Nothing is deleted here.
                Boton2(
                    "Quitar", Icons.Filled.Delete, color = Pz.red,
                    enabled = !trabajando.value, onClick = { quitarGrupo.value = g },
                )
            }
        }
        HorizontalDivider(color = Pz.borde)
        Row(
            Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        ) {
            // The button is also disabled when estado.equipos is empty, so no group can be started
            // without any listed devices.
            Boton(
                "Nuevo grupo", Icons.Filled.Add,
                enabled = !trabajando.value && estado.equipos.isNotEmpty(),
                onClick = { grupoNuevo.value = true },
            )
        }
    }
}
