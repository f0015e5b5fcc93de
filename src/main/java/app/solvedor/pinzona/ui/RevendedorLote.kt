/*
 * Creates n vouchers credited to a reseller by swapping the shared seller name, prints them, then
 * posts a message and resets the screen state.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Revendedores
import app.solvedor.pinzona.data.Rt

// Lote de fichas a un revendedor: se crean colgadas de él (vendedor=su
// nombre) y salen a imprimir.
internal suspend fun revendedorLote(r: Revendedores.Rev, p: PlanRouter, n: Int,
    msj: MutableState<Pair<String, Tipo>>, trabajando: MutableState<Boolean>,
    lote: MutableState<Revendedores.Rev?>, cambio: MutableIntState) {
    val antes = Rt.vendedor
    val nuevo = try {
        Rt.vendedor = Revendedores.vend(r.nombre)
        val cods = Rt.crearFichas(p, n)
        // Restored right after creation so that printing runs under the previous seller. The
        // finally block covers the case where creation throws.
        Rt.vendedor = antes
        // A print failure is reported inside the OK message, after the voucher count.
        val imp = runCatching { Salida.imprimir(cods.map { it to p }) }
            .getOrElse { "No se imprimieron: ${it.message}" }
        "Lote de ${cods.size} fichas para ${r.nombre}. $imp" to Tipo.OK
    } catch (x: Exception) {
        (x.message ?: "No se pudo") to Tipo.MAL
    } finally {
        Rt.vendedor = antes
    }
    msj.value = nuevo
    // Runs after both success and failure.
    trabajando.value = false; lote.value = null; cambio.intValue += 1
}
