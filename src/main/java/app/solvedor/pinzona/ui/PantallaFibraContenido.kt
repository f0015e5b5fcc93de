/*
 * Renders the fibre plans of a Fibra.Estado as rows showing each plan's speeds, optional monthly
 * price and client count, followed by a button to create a plan. It keeps no state of its own.
 * Every action writes to MutableState holders the caller passes in: planSeleccionado for editing,
 * planNuevo for creation, and deletion through hacer with the shared scope and flags. While
 * trabajando is true, all buttons are disabled.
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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Fibra
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Velocidad
import kotlinx.coroutines.CoroutineScope

/** Planes de fibra (perfiles): cambiar, borrar los que no tienen clientes y crear uno nuevo. */
@Composable
internal fun ColumnScope.fibraPlanes(
    estado: Fibra.Estado,
    scope: CoroutineScope,
    trabajando: MutableState<Boolean>,
    planSeleccionado: MutableState<Fibra.Plan?>,
    mensaje: MutableState<Pair<String, Tipo>?>,
    estadoState: MutableState<Fibra.Estado?>,
    planNuevo: MutableState<Boolean>,
) {
    // An empty list only adds this hint text, and execution still reaches the divider and the
    // Nuevo plan row below, so the user can create the first plan.
    if (estado.planes.isEmpty()) {
        Text("Crea tu primer plan (ej. Fibra 20 Megas, 20 $ al mes).",
            Modifier.padding(16.dp), color = Pz.Text2)
    }
    // A divider is drawn only before rows after the first, so three plans get two separators
    // between them.
    estado.planes.forEachIndexed { i, p ->
        if (i > 0) HorizontalDivider(color = Pz.Borde)
        Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Speed, null, tint = Pz.Green); Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(p.nombre, color = Pz.Text, fontWeight = FontWeight.SemiBold)
                // The price segment is added only when precio is above zero, so a plan with precio
                // 0 shows just its speeds and client count.
                Text(
                    "↓ ${Velocidad.fmt(p.bajada)} Mb ↑ ${Velocidad.fmt(p.subida)} Mb" +
                        (if (p.precio > 0) " · ${Master.entero(p.precio)} $ al mes" else "") +
                        " · ${cuenta(p.clientes, "cliente", "clientes")}",
                    color = Pz.Text2, fontSize = 13.sp,
                )
            }
            Boton2("Cambiar", Icons.Filled.Edit, enabled = !trabajando.value,
                onClick = { planSeleccionado.value = p })
            // Delete is offered only for plans with no clients.
            if (p.clientes == 0) {
                Spacer(Modifier.width(6.dp))
                // The block's last expression, the "Plan borrado." text, is its result. Its `it`
                // parameter goes to borrarPlan together with p.perfil.
                IconButton(onClick = {
                    hacer(scope, trabajando, mensaje, estadoState) {
                        Fibra.borrarPlan(it, p.perfil); "Plan borrado."
                    }
                }, enabled = !trabajando.value) { Icon(Icons.Outlined.Delete, "Borrar") }
            }
        }
    }
    // This divider is always drawn, separating the plans or the hint from the create button.
    HorizontalDivider(color = Pz.Borde)
    Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
        Boton("Nuevo plan", Icons.Filled.Add, enabled = !trabajando.value)
            { planNuevo.value = true }
    }
}
