/*
 * Creates one gift voucher for a frequent client under the seller name "Regalo", marks the client
 * gifted, reloads the list, tries to print, and posts an OK or failure message.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Frecuentes
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Rt

// Parte de cliente-frecuente → ficha-regalo.
internal suspend fun regaloFicha(p: PlanRouter, c: Frecuentes.Cliente,
    lista: MutableState<List<Frecuentes.Cliente>>, msj: MutableState<Pair<String, Tipo>>) {
    val antes = Rt.vendedor
    val nuevo = try {
        Rt.vendedor = "Regalo"
        val cod = Rt.crearFichas(p, 1).first()
        Frecuentes.regalado(c.mac)
        lista.value = Frecuentes.lista()
        val bonito = p.bonito
        // A print failure only empties this text, so the gift still counts as OK.
        val imp = runCatching { Salida.imprimir(listOf(cod to p)) }.getOrDefault("")
        "Ficha de regalo: $cod ($bonito). $imp" to Tipo.OK
    } catch (x: Exception) {
        (x.message ?: "No se pudo") to Tipo.MAL
    } finally {
        // Runs even if creation throws, so "Regalo" never stays set as the seller.
        Rt.vendedor = antes
    }
    msj.value = nuevo
}
