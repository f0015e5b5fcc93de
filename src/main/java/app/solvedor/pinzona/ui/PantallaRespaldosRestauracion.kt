/*
 * Runs f with u and k, turns its outcome into a message tagged OK or MAL, then clears trabajando
 * and reloads both the listing and the local backups.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Respaldos
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Ejecuta la operación, muestra el mensaje resultante y recarga las listas.
internal class PantallaRespaldosRestauracion(
    private val f: suspend (String, String) -> String,
    private val u: String,
    private val k: String,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val trabajando: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val lista: MutableState<List<Respaldos.Archivo>>,
    private val pcs: MutableState<List<File>>,
) {
    suspend fun ejecutar() {
        // A failure never escapes: its message becomes the text, or "No se pudo" when it has none.
        val par = runCatching { f(u, k) to Tipo.OK }
            .getOrElse { (it.message ?: "No se pudo") to Tipo.MAL }
        setMsj(msj, par); setTrabajando(trabajando, false); leer(scope, msj, lista)
        setPcs(pcs, Respaldos.enPc())
    }
}
