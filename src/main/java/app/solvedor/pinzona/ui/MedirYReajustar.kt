/*
 * Runs medirLineas on the IO dispatcher. On success it shows one "name: texto" line per result,
 * taking the name from the entry in e.lineas with the same n. On failure it shows the exception
 * message.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Balanceo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mide las líneas, reajusta el reparto a lo medido y muestra lo medido. */
suspend fun medirYReajustar(b: Bal, e: Balanceo.Estado, msj: MutableState<Pair<String, Tipo>?>) {
    runCatching {
        withContext(Dispatchers.IO) { medirLineas(b, e) }
    }.onSuccess { m ->
        msj.value = m.joinToString("\n") { x ->
            val nombre = e.lineas.first { it.n == x.n }.nombre
            "$nombre: ${x.texto}"
        } to Tipo.OK
    }.onFailure { ex -> msj.value = (ex.message ?: "No se pudo") to Tipo.MAL }
    // Cleared after either outcome.
    b.ocupado = false
}
