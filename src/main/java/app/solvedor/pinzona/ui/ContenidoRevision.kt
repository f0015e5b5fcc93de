/*
 * Renders the router check panel: an explanatory note, a row with user and password fields, and a
 * button that starts the check. The caller owns every MutableState, and this composable only reads
 * and writes them. A blank password writes an error message instead of checking. Otherwise the
 * button sets trabajando and passes config, scope and the states to conAdminMikroticket, with a
 * block whose revisar() result is stored in revision.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.mikrotik.Mikroticket

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.ContenidoRevision(
    clave: MutableState<String>,
    config: RouterConfig?,
    scope: CoroutineScope,
    admin: MutableState<String>,
    revision: MutableState<Mikroticket.Revision?>,
    trabajando: MutableState<String?>,
    error: MutableState<String?>
) {
    Text(
        "Para revisar y respaldar el router hace falta el usuario admin (o uno con todos los permisos).",
        color = Pz.text2
    )
    Row(
        Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Both fields use weight(1f), so they split the row width equally.
        Campo(
            "Usuario",
            admin.value,
            onChange = { admin.value = it },
            modifier = Modifier.weight(1f)
        )
        Campo(
            "Clave del router", clave.value,
            onChange = { clave.value = it },
            modifier = Modifier.weight(1f),
            password = true
        )
    }
    Boton(
        "Revisar mi router",
        Icons.Filled.Search,
        modifier = Modifier.padding(top = 8.dp),
        enabled = trabajando.value == null
    ) {
        // isBlank also rejects a password made only of spaces, such as "  ", so no check starts
        // with it.
        if (clave.value.isBlank()) error.value = "Escribe la clave del router."
        else {
            // Setting this message before conAdmin disables the button, since enabled requires
            // trabajando to be null, which blocks a second concurrent check.
            trabajando.value = "Revisando el router…"
            conAdminMikroticket(
                config,
                scope,
                error,
                admin,
                clave,
                trabajando
            ) {
                revision.value = it.revisar()
            }
        }
    }
}
