/*
 * Runs the Winbox step for a router config and reports through shared Compose states: a result
 * message tagged with its Tipo, the busy label, and the version text.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Extras
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.RouterConfig

class ActualizarWinbox(
    private val config: RouterConfig,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val trabajando: MutableState<String?>,
    private val version: MutableState<String?>
) {
    suspend fun ejecutar() {
        // If either call throws, abrirWinbox's result is lost and the message becomes the
        // exception text, or "No se pudo" when it has none, tagged MAL.
        msj.value = runCatching {
            Master.gastar("winbox")
            Extras.abrirWinbox(config)
        }.fold(
            { it to Tipo.OK },
            { (it.message ?: "No se pudo") to Tipo.MAL }
        )
        trabajando.value = null
        version.value = Extras.versionWinbox
    }
}
