/*
 * Asks for the router admin user and password needed for the action named by para, then returns
 * them through onListo, or calls onNo on Cancelar or dismissal without saving. All three inputs
 * live in remembered state. If the save switch is on, Continuar calls Rt.guardarAdmin before
 * onListo.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Rt

// ═══════════════════════════════════════════════════════════════════════════
// Diálogo genérico para pedir el usuario/clave admin del router. Si el usuario
// marca «Guardarla en PinZona (cifrada)», se guardan con Rt.guardarAdmin antes
// de devolverlos.
// ═══════════════════════════════════════════════════════════════════════════
@Composable
fun PedirAdmin(
    para: String,
    onListo: (String, String) -> Unit,
    onNo: () -> Unit,
) {
    // Prefilled with the configured admin user. A null config, a null admin or a blank value falls
    // back to "admin".
    var usuario by remember { mutableStateOf(Rt.cfg?.admin?.takeIf { it.isNotBlank() } ?: "admin") }
    // Starts empty. An empty password is still accepted, since only the user field enables
    // Continuar.
    var clave by remember { mutableStateOf("") }
    // Off by default, so Rt.guardarAdmin is never called unless the switch is turned on.
    var guardar by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = {
            Button(
                onClick = {
                    if (guardar) Rt.guardarAdmin(usuario, clave)
                    onListo(usuario, clave)
                },
                enabled = usuario.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Pz.green),
            ) { Text("Continuar") }
        },
        dismissButton = { TextButton(onNo) { Text("Cancelar") } },
        title = { Text("Usuario admin") },
        text = {
            Column(Modifier.width(420.dp)) {
                Text("Para $para hace falta el usuario administrador del router.", color = Pz.text2)
                // Trimmed on every keystroke. An entry of only spaces becomes empty and disables
                // Continuar.
                Campo("Usuario", usuario, Modifier.fillMaxWidth().padding(top = 8.dp)) { usuario = it.trim() }
                // Not trimmed, so spaces in the password reach onListo exactly as typed.
                Campo("Clave", clave, Modifier.fillMaxWidth(), password = true) { clave = it }
                Interruptor("Guardarla en PinZona (cifrada)", "Así no te la vuelve a pedir.", guardar) { guardar = it }
            }
        },
        shape = RoundedCornerShape(8.dp),
        containerColor = Pz.fondo,
    )
}
