/*
 * Asks Nube to close seller sessions, suspending the sellers too when sus is true, and reports the
 * outcome through msj.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterNube
import app.solvedor.pinzona.data.VendedorCuenta

import kotlinx.coroutines.CoroutineScope

internal suspend fun cerrarSesiones(sus: Boolean, msj: MutableState<Pair<String, Tipo>?>, scope: CoroutineScope, lista: MutableState<List<VendedorCuenta>>, max: MutableIntState, routers: MutableState<List<RouterNube>>) {
    // The returned value appears in the message only when sus is false. For example, a result of 3
    // gives "se cerraron 3 sesiones". With sus true, a fixed text is used instead.
    runCatching { Nube.vendedoresCerrar(sus) }.onSuccess { cerrados ->
        msj.value = (if (sus) "Listo: todos salieron y quedaron suspendidos." else "Listo: se cerraron $cerrados sesiones.") to Tipo.OK
        // The reload happens only on success; on failure msj holds the exception message or the
        // fixed fallback.
        leerVendedoresCuenta(scope, lista, max, msj, routers)
    }.onFailure { e -> msj.value = (e.message ?: "No se pudo") to Tipo.MAL }
}
