/*
 * Draws one row per entry of Rt.routers inside a column, each with the router's name, a summary
 * line and a button that opens it in Winbox. All rows share the trabajando state. While it holds a
 * non-null text, every row's button is disabled. A click stores a message in trabajando and then
 * launches ActualizarWinbox in the given scope, passing that row's router along with msj,
 * trabajando and version.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Router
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

import app.solvedor.pinzona.data.Rt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Filas de los routers configurados, cada una con un botón para abrirlo en Winbox.
 */
internal class PantallaWinboxRouterRow(
    private val scope: CoroutineScope,
    private val trabajando: MutableState<String?>,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val version: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A divider is drawn before every row except the first, so dividers only sit between
        // routers; an empty list draws nothing at all.
        Rt.routers.forEachIndexed { i, c ->
            if (i > 0) HorizontalDivider(color = Pz.borde)
            Row(
                Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Router, contentDescription = null, tint = Pz.green)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the texts all the width left after the icon, so the button
                // stays at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(c.nombre, color = Pz.text, fontWeight = FontWeight.SemiBold)
                    Text(
                        c.host + " · usuario " + c.admin.ifBlank { "admin" } +
                            (if (c.claveAdmin.isBlank()) " · te pedirá la clave" else " · clave guardada") +
                            (if (c.tunel.isNotBlank()) " · también por acceso remoto" else ""),
                        color = Pz.text2,
                        fontSize = 13.sp,
                    )
                }
                // Every row reads the same shared state, so one running action disables the
                // buttons of all routers.
                val habilitado = trabajando.value == null
                Boton("Abrir en Winbox", Icons.Filled.OpenInNew, enabled = habilitado) {
                    // trabajando is set before the coroutine is launched, so the buttons are
                    // disabled on the next recomposition even before the work starts.
                    trabajando.value = "Abriendo Winbox"; scope.launch { ActualizarWinbox(c, msj, trabajando, version).ejecutar() }
                }
            }
        }
    }
}
