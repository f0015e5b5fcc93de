/*
 * Renders a short explanation of what router-side logging records, followed by a button that turns
 * that logging on. The button stays disabled while the shared cargando flag is true. A click
 * passes the shared scope and the three states to hacer, together with a success message and an
 * action that calls Monitoreo.instalar.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Monitoreo

import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns these states and shares them with the rest of the screen, so changes made
 * through hacer are visible outside this class.
 */
internal class PantallaSaludBoton(
    private val scope: CoroutineScope,
    private val cargando: MutableState<Boolean>,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val reg: MutableState<Monitoreo.Registro?>,
) {
    /**
     * Draws into the caller's column, so every element stacks vertically under whatever the caller
     * has already placed there.
     */
    @Composable
    operator fun invoke(col: ColumnScope) = with(col) {
        Text("El router puede anotar solo, aunque esta PC esté apagada:", color = Pz.text)
        Text("• Cada vez que se va la luz: a qué hora se fue y a qué hora volvió.", color = Pz.text2)
        Text(
            "• Cada caída del internet de tu proveedor, y una prueba cada hora.",
            color = Pz.text2
        )
        Text(
            "No toca nada de tus clientes ni de las fichas. Se quita cuando quieras.",
            Modifier.padding(top = 4.dp), Pz.text3, fontSize = 13.sp
        )
        // Installs the router-side logging for power outages and provider drops
        Boton("Activar el registro", Icons.Filled.PlayArrow, Modifier.padding(top = 10.dp), enabled = !cargando.value) {
            // The trailing lambda receives a value from hacer and hands it to Monitoreo.instalar.
            hacer(
                scope, cargando, msj, reg,
                "Listo: el router ya anota los apagones y las caídas del internet."
            ) {
                Monitoreo.instalar(it)
            }
        }
    }
}
