package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.AdaptadoresPc

internal class AvisoIpTemporalQuitar(
    private val msj: MutableState<String?>,
    private val hay: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // El mensaje es la respuesta de quitarTemporal o, si falla, el del error.
        val res = try {
            AdaptadoresPc.quitarTemporal()
        } catch (e: Throwable) {
            // The message may be null, which leaves msj empty.
            e.message
        }
        msj.value = res
        // Read after the attempt, so the flag matches the outcome whether or not it failed.
        hay.value = AdaptadoresPc.hayTemporal
    }
}
