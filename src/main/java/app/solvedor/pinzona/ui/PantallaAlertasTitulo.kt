/*
 * Every MutableState is owned by the caller: this composable reads only trabajando and passes the
 * rest through to leer, so the screens that share them recompose with whatever leer stores.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Alertas
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair

// Contenido del título: indicador mientras se aplica un cambio, si no el botón para releer.
@Composable
internal fun RowScope.TituloAcciones(
    scope: CoroutineScope, trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    estado: MutableState<Alertas.Estado?>, caida: MutableState<Boolean>, reinicio: MutableState<Boolean>,
    login: MutableState<Boolean>, ultimas: MutableState<List<Alertas.Alerta>?>,
    tel: MutableState<String>, wa: MutableState<Alertas.Whatsapp?>
) {
    // While a change is pending the refresh button is absent, so no reread can start until
    // quitarAvisos clears trabajando.
    if (trabajando.value) { Cargando("Aplicando…") }
    else Boton2("Actualizar", Icons.Filled.Refresh) {
        // leer receives the same scope and state holders that quitarAvisos passes after a change.
        leer(scope, msj, estado, caida, reinicio, login, ultimas, tel, wa)
    }
}
