/*
 * Creates or updates a seller account in Nube from the given form values. On success it reports
 * through msj, clears the nueva and editar states and reloads the seller list.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.PermisosVendedor
import app.solvedor.pinzona.data.RouterNube
import app.solvedor.pinzona.data.VendedorCuenta

import kotlinx.coroutines.CoroutineScope

internal suspend fun guardarVendedor(id: Int?, nombre: String, usuario: String, clave: String, rs: List<Int>, perm: PermisosVendedor, editar: MutableState<VendedorCuenta?>, msj: MutableState<Pair<String, Tipo>?>, nueva: MutableState<Boolean>, scope: CoroutineScope, lista: MutableState<List<VendedorCuenta>>, max: MutableIntState, routers: MutableState<List<RouterNube>>) {
    val cuenta = editar.value
    // The active flag is copied from the account held in editar, and is sent as true when editar
    // is null.
    runCatching { Nube.vendedorGuardar(id, nombre, usuario, clave, cuenta?.activo ?: true, rs, perm) }.onSuccess {
        // A null id marks a new account, so the message repeats the name and user name; any other
        // id just says it was saved.
        msj.value = (if (id == null) "Listo: $nombre entra con «$usuario» y la clave que le pusiste." else "Guardado.") to Tipo.OK
        // These resets run only after success, so a failed save leaves nueva and editar as they
        // were.
        nueva.value = false
        editar.value = null
        leerVendedoresCuenta(scope, lista, max, msj, routers)
    }.onFailure { e -> msj.value = (e.message ?: "No se pudo") to Tipo.MAL }
}
