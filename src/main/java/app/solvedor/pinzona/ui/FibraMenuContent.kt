/*
 * Builds the action entries of a dropdown menu for one FIBRA client, using the client and the
 * Compose state holders the caller passes in. Every entry closes the menu first by setting menu to
 * false. The details and delete entries only place the client into outside state. The cut and
 * forced-reconnect entries run router work through hacer, together with the busy flag, message and
 * estado holders. The cut entry is shown only while the client is not already cut.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.solvedor.pinzona.data.Fibra

import kotlinx.coroutines.CoroutineScope

/** Contenido del DropdownMenu de acciones para un cliente FIBRA. */
internal class FibraMenuContent(
    private val cl: Fibra.Cliente,
    private val scope: CoroutineScope,
    private val menu: MutableState<Boolean>,
    private val cliente: MutableState<Fibra.Cliente?>,
    private val trabajando: MutableState<Boolean>,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val e: MutableState<Fibra.Estado?>,
    private val borrar: MutableState<Fibra.Cliente?>,
) {
    /**
     * Content is an extension on ColumnScope, so it can only be called from inside a column scope
     * such as the menu's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // remember(cl) keeps the same onClick lambda across recompositions and builds a new one
        // only when cl changes.
        DropdownMenuItem(
            text = { Text("Menú y datos extra") },
            leadingIcon = { Icon(Icons.Default.Info, null) },
            onClick = remember(cl) { { menu.value = false; cliente.value = cl } })
        if (!cl.cortado) DropdownMenuItem(text = { Text("Cortar servicio") },
            leadingIcon = { Icon(Icons.Default.ContentCut, null) },
            onClick = remember(scope, cl) {
                {
                    menu.value = false
                    // The block receives the API session and returns the text to report; when
                    // nombre is blank, the message names the client by usuario instead.
                    hacer(scope, trabajando, msj, e) {
                        Fibra.cortar(it, cl)
                        "${cl.nombre.ifBlank { cl.usuario }} quedó cortado. Le sale la página de corte."
                    }
                }
            })
        DropdownMenuItem(text = { Text("Forzar reconexión") },
            leadingIcon = { Icon(Icons.Default.Refresh, null) },
            onClick = remember(scope, cl) {
                {
                    menu.value = false
                    // Only cl.usuario is passed here, unlike cortar, which receives the whole
                    // client.
                    hacer(scope, trabajando, msj, e) { api ->
                        Fibra.desconectar(api, cl.usuario); "Desconectado: vuelve a entrar solo en unos segundos."
                    }
                }
            })
        // Nothing is deleted here; the client is only stored in borrar, so the actual removal
        // depends on whoever observes that state.
        DropdownMenuItem(text = { Text("Borrar cliente") },
            leadingIcon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) },
            onClick = remember(cl) { { menu.value = false; borrar.value = cl } })
    }
}
