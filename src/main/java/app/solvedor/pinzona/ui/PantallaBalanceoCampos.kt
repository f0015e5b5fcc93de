/*
 * Shows the router connection fields, each writing its edit straight back into the shared Bal
 * state, and a read button that passes that state and the scope to leer.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/** Los datos de conexión al router y el botón de leer. */
@Composable
internal fun ColumnScope.PantallaBalanceoCampos(b: Bal, scope: CoroutineScope) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each field has weight 1f, so the three share the row width equally; IP and user are
        // trimmed on every change, while the password is stored exactly as typed.
        Campo("IP del router", b.ip, modifier = Modifier.weight(1f)) { b.ip = it.trim() }
        Campo("Usuario (admin)", b.usuario, modifier = Modifier.weight(1f)) { b.usuario = it.trim() }
        Campo("Clave del admin", b.clave, modifier = Modifier.weight(1f), password = true) { b.clave = it }
    }
    // The label says "Leyendo…" only while busy before the first read has finished; the button
    // stays disabled whenever ocupado is true.
    Boton(
        if (b.ocupado && !b.leido) "Leyendo…" else "Leer el router",
        Icons.Filled.Search,
        Modifier.padding(top = 8.dp),
        enabled = !b.ocupado,
    ) { leer(b, scope) }
}
