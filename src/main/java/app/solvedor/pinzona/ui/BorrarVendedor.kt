/*
 * Deletes one seller account in Nube by its id, puts any failure text into msj, then reloads the
 * seller list.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterNube
import app.solvedor.pinzona.data.VendedorCuenta

import kotlinx.coroutines.CoroutineScope

internal suspend fun borrarVendedor(v: VendedorCuenta, msj: MutableState<Pair<String, Tipo>?>, scope: CoroutineScope, lista: MutableState<List<VendedorCuenta>>, max: MutableIntState, routers: MutableState<List<RouterNube>>) {
    runCatching { Nube.vendedorBorrar(v.id) }
        .onFailure { e -> msj.value = (e.message ?: "No se pudo") to Tipo.MAL }
    // This reload runs even when the delete failed, so the list is re-read either way.
    leerVendedoresCuenta(scope, lista, max, msj, routers)
}
