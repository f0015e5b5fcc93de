/*
 * Builds the Compose screens for speed groups: a summary card for each group and a dialog that
 * creates or edits one. The card only draws the group and its counts, and every menu action goes
 * back to the caller through a callback with the group. The dialog keeps its name, limit and
 * selection state locally. Nothing leaves the dialog until Guardar passes the parsed limits and
 * the chosen equipos to onGuardar. numMb and campoMb convert between the Mb fields and Double
 * values in both directions, and equipos are selected by MAC.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Velocidad

/** Convierte el texto del campo (admite coma o punto) en Mb. 0 si está vacío/inválido. */
private fun numMb(s: String): Double = s.trim().replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0

/** Formatea Mb para precargar el campo (sin decimales si son enteros). */
private fun campoMb(m: Double): String = if (m == 0.0) "" else (if (m % 1.0 == 0.0) m.toLong().toString() else m.toString())

/** Tarjeta de un grupo: nombre, límite y resumen de equipos, con menú contextual (⋯). */
@Composable
internal fun TarjetaGrupo(
    grupo: Velocidad.Grupo,
    cantEquipos: Int, total: Int,
    conTrafico: Boolean, onAbrir: () -> Unit,
    onEditar: (Velocidad.Grupo) -> Unit, onAsignar: (Velocidad.Grupo) -> Unit,
    onDuplicar: (Velocidad.Grupo) -> Unit, onEliminar: (Velocidad.Grupo) -> Unit,
    onToggle: (Velocidad.Grupo, Boolean) -> Unit,
) {
    // Each card has its own expansion flag. Every menu item sets it to false before calling its
    // callback, so the menu closes whatever the callback then opens.
    var menu by remember { mutableStateOf(false) }
    // The card counts as in use when the router reports a queue or at least one equipo is
    // assigned. This only sets the badge colours and is separate from grupo.activo, which the menu
    // toggles.
    val activo = conTrafico || cantEquipos > 0
    // A tap anywhere on the card calls onAbrir. The ⋯ button handles its own click and opens the
    // menu instead.
    Card(modifier = Modifier.fillMaxWidth(), onClick = onAbrir,
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = if (conTrafico) Pz.greenSoft else Pz.surf)) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp))
                .background(if (activo) Pz.greenSoft else Pz.surf2),
                contentAlignment = Alignment.Center) {
                // The badge shows cantEquipos as a whole percentage of total, e.g. cantEquipos 3 of
                // total 8 gives "38" (37.5 rounded by %.0f). The total > 0 guard avoids dividing
                // by zero and shows "0" instead.
                Text(if (total > 0) "%.0f".format(100.0 * cantEquipos / total) else "0",
                    fontWeight = FontWeight.Bold, fontSize = 13.sp,
                    color = if (activo) Pz.success else Pz.text3)
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(grupo.nombre, fontWeight = FontWeight.Bold, color = Pz.text)
                // A group with bajada 10.0 and subida 2.5 shows "10 Mb / 2.5 Mb", because campoMb
                // drops the decimals of whole numbers.
                Text("${campoMb(grupo.bajada)} Mb / ${campoMb(grupo.subida)} Mb",
                    color = Pz.text3, fontSize = 12.sp)
                // Traffic takes priority over the count, and the count takes priority over the
                // empty message. All three use the same colour.
                Text(if (conTrafico) "★ Cola activa en el router" else if (cantEquipos > 0) "$cantEquipos equipos" else "Sin equipos asignados",
                    color = Pz.success, fontSize = 12.sp)
            }
            IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "Acciones", tint = Pz.text3) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Ver / Editar") }, onClick = { menu = false; onEditar(grupo) })
                DropdownMenuItem(text = { Text("Asignar equipos") }, onClick = { menu = false; onAsignar(grupo) })
                DropdownMenuItem(text = { Text("Duplicar") }, onClick = { menu = false; onDuplicar(grupo) })
                // The label and the value sent both come from grupo.activo, so onToggle gets the
                // opposite state. The card does not change grupo itself.
                DropdownMenuItem(text = { Text(if (grupo.activo) "Desactivar simple queue" else "Activar simple queue") },
                    onClick = { menu = false; onToggle(grupo, !grupo.activo) })
                DropdownMenuItem(text = { Text("Eliminar", color = Pz.danger) },
                    onClick = { menu = false; onEliminar(grupo) })
            }
        }
    }
}

/** Diálogo crear/editar grupo: nombre, límites y selección de equipos con filtro. */
@Composable
internal fun DialogoGrupo(
    g: Velocidad.Grupo?, equipos: List<Velocidad.Equipo>,
    onCerrar: () -> Unit, onGuardar: (String, Double, Double, List<Velocidad.Equipo>) -> Unit,
) {
    // These remember calls have no keys, so they read g only on first composition. If a different
    // group arrives while the dialog is open, the old text stays.
    var nombre by remember { mutableStateOf(g?.nombre ?: "") }
    var baj by remember { mutableStateOf(g?.bajada?.let { campoMb(it) } ?: "") }
    var sub by remember { mutableStateOf(g?.subida?.let { campoMb(it) } ?: "") }
    // When editing, this preselects the MACs of equipos whose grupo equals the group's cola. A new
    // group starts with nothing selected.
    val marcados = remember { mutableStateListOf<String>().apply { g?.let { gg -> addAll(equipos.filter { it.grupo == gg.cola }.map { it.mac }) } } }
    var busca by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onCerrar, title = { Text(if (g == null) "Nuevo grupo" else "Grupo «${g.nombre}»") }, shape = RoundedCornerShape(8.dp), containerColor = Pz.fondo,
        text = {
            Column(modifier = Modifier.width(520.dp)) {
                // Input longer than 40 characters is cut to its first 40.
                Campo("Nombre (ej. Oficina, Edificio A)", nombre, Modifier.fillMaxWidth()) { nombre = it.take(40) }
                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only digits, commas and dots are kept, up to 6 characters. numMb reads "1,5"
                    // as 1.5, while "1.2.3" fails to parse and counts as 0.
                    Campo("Bajada para todos (Mb)", baj, Modifier.weight(1f), numero = true) { baj = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(6) }
                    Campo("Subida para todos (Mb)", sub, Modifier.weight(1f), numero = true) { sub = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(6) }
                }
                // The count covers every selected MAC, including ones hidden by the current
                // search.
                Text("Equipos del grupo (${marcados.size})", fontWeight = FontWeight.SemiBold, color = Pz.text, modifier = Modifier.padding(top = 12.dp))
                Campo("Buscar", busca, Modifier.fillMaxWidth().padding(top = 4.dp)) { busca = it }
                Column(modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                    // A blank search lists every equipo. Only the first 200 matches are drawn.
                    // Selections outside the drawn rows stay in marcados.
                    equipos.filter { busca.isBlank() || coincide(it.titulo + " " + it.ip + " " + it.mac, busca) }.take(200).forEach { q ->
                        val si = q.mac in marcados
                        // Tapping the row and tapping the checkbox toggle the same way. Both use
                        // si as read in this composition.
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { if (si) marcados.remove(q.mac) else marcados.add(q.mac) }.padding(vertical = 2.dp)) {
                            Checkbox(checked = si, onCheckedChange = { if (si) marcados.remove(q.mac) else marcados.add(q.mac) }, colors = CheckboxDefaults.colors(checkedColor = Pz.green))
                            Text(q.titulo, color = Pz.text, modifier = Modifier.weight(1f), maxLines = 1)
                            Text(q.ip, color = Pz.text3, fontSize = 12.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { onGuardar(nombre, numMb(baj), numMb(sub), equipos.filter { it.mac in marcados }) },
                enabled = nombre.isNotBlank() && (numMb(baj) > 0 || numMb(sub) > 0),
                colors = ButtonDefaults.buttonColors(containerColor = Pz.green)) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } })
}
