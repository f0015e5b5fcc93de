package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Velocidad

@Composable
private fun DialogoLimite(
    equipo: Velocidad.Equipo,
    estado: Velocidad.Estado?,
    onCerrar: () -> Unit,
    onGuardar: (nombre: String, bajada: Double, subida: Double, grupo: String?) -> Unit
) {
    // The fields are remembered once per dialog entry, so later changes to equipo do not reset
    // what the user has typed.
    var nombre by remember { mutableStateOf(equipo.nombre) }
    var bajada by remember { mutableStateOf(campoMb(equipo.bajada)) }
    var subida by remember { mutableStateOf(campoMb(equipo.subida)) }
    // The initial group is the first one whose cola matches the device's grupo; with no match or
    // no state it starts as null, so saving sends no group.
    var grupo by remember { mutableStateOf(estado?.grupos?.firstOrNull { it.cola == equipo.grupo }) }
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            Button(
                colors = ButtonDefaults.buttonColors(containerColor = Pz.green),
                onClick = { onGuardar(nombre.trim(), numMb(bajada), numMb(subida), grupo?.cola) }
            ) { Text("Aplicar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
        containerColor = Pz.fondo,
        shape = RoundedCornerShape(8.dp),
        title = { Text("Límite para ${equipo.titulo}") },
        text = {
            Column(modifier = Modifier.width(460.dp)) {
                Text("${equipo.ip} · ${equipo.mac}", fontSize = 12.sp, color = Pz.text3)
                Campo("Nombre del equipo", nombre, Modifier.fillMaxWidth().padding(top = 8.dp),
                    onChange = { nombre = it.take(40) })
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Campo("Bajada (Mb)", bajada, Modifier.weight(1f), numero = true,
                        ayuda = "Vacío = sin tope",
                        onChange = { bajada = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(6) })
                    Campo("Subida (Mb)", subida, Modifier.weight(1f), numero = true,
                        ayuda = "Vacío = sin tope",
                        onChange = { subida = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(6) })
                }
                // The group picker only appears when the state has at least one group; the check
                // also covers a null state, which makes the `!!` on the next line hold.
                if (!estado?.grupos.isNullOrEmpty()) {
                    // A leading null entry lets the user clear the group, shown as "Sin grupo".
                    val opciones = listOf<Velocidad.Grupo?>(null) + estado!!.grupos
                    Desplegable("Grupo", opciones, grupo, { it?.nombre ?: "Sin grupo" },
                        Modifier.fillMaxWidth().padding(top = 8.dp)) { grupo = it }
                }
                Text("La IP del equipo se deja fija en el router para que el límite no se pierda.",
                    fontSize = 12.sp, color = Pz.text3, modifier = Modifier.padding(top = 8.dp))
            }
        }
    )
}
