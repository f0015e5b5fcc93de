package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Rt

@Composable
fun PantallaPlanes() {
    // Qué plan se está editando (null = ninguno) y si el diálogo de crear está abierto.
    var editar by remember { mutableStateOf<PlanRouter?>(null) }
    var nuevo by remember { mutableStateOf(false) }

    Pagina {
        Titulo("Planes", "Cuánto dura cada ficha, cuánto cuesta y a qué velocidad.") {
            PlanesAccionNuevo { nuevo = true }
        }
        // When NecesitaRouter() returns true, the rest of the page is skipped and only the title
        // with its "new plan" action is shown.
        if (NecesitaRouter()) return@Pagina
        ErrorRouter()

        // The empty notice waits until loading has finished, so it does not flash before the plans
        // arrive.
        if (Rt.planesVenta.isEmpty() && !Rt.cargando) {
            Aviso("No tienes planes todavía. Toca \"Nuevo plan\" para crear el primero.", Tipo.INFO)
        }

        // Planes que existen en el router pero que PinZona no creó; se omiten los que no tienen duración.
        val ajenos = Rt.planesVenta.filter { it.origen != "PinZona" && it.segundos != null }
        if (ajenos.isNotEmpty()) {
            // The scope and the in-progress state are created only while foreign plans exist, so
            // they are dropped when the list becomes empty.
            val scope = rememberCoroutineScope()
            // Qué plan se está pasando a PinZona (por nombre): para deshabilitar su botón y evitar doble toque.
            var pasando by remember { mutableStateOf<String?>(null) }
            Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Seccion("Planes de otro origen", "existen en el router pero no se crearon en PinZona")
                Aviso(
                    "Traen duración y velocidad, pero ${ajenos.size} no tiene${if (ajenos.size > 1) "n" else ""} precio guardado. " +
                        "Tócalo para completar su precio y pasarlo a PinZona cuando tengas asignado un perfil de sistema — queda listo para crearle fichas.",
                    Tipo.INFO,
                    Modifier.padding(bottom = 8.dp),
                )
                ajenos.forEachIndexed { i, p ->
                    if (i > 0) HorizontalDivider()
                    // Compared by plan name, so only the row whose name matches the plan being
                    // converted swaps its button for the spinner; every other row keeps its
                    // button.
                    val enCurso = pasando == p.name
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(p.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                            Text(
                                "${if (p.segundos != null) formatearSegundos(p.segundos) else "sin límite"} · ${p.units} · ${chip(p.origen)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (enCurso) {
                            RowingIndicator(size = 28.dp)
                        } else {
                            // The name is set before reloading so the spinner shows at once and a
                            // second tap cannot start another conversion; the reload callback
                            // clears it again.
                            TextButton(onClick = {
                                pasando = p.name
                                onReload { pasando = null }
                            }) { Text("Convertir") }
                        }
                    }
                }
            }
        }

        Tarjeta(Modifier.fillMaxWidth(), 0.dp) { PlanesEditor(onEdit = { editar = it }) }
    }

    // Passing null as the original opens the dialog to create a plan; the closing callback resets
    // the flag.
    if (nuevo) DialogoPlan(original = null) { nuevo = false }
    editar?.let { original -> DialogoPlan(original = original) { editar = null } }
}
