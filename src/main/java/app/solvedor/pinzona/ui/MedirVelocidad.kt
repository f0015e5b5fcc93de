/*
 * Runs the speed test through Extras.velocidad, streaming its progress text into a state that is
 * set to null at the end. The scope extension keeps only pcBajada: it saves it through Monitoreo,
 * reloads the history and posts an OK or MAL message.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Extras
import app.solvedor.pinzona.data.Monitoreo
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

// Mide la velocidad; va mostrando en qué está mientras tanto.
suspend fun medirVelocidad(trabajando: MutableState<String?>, vel: MutableState<Extras.Velocidad?>) {
    vel.value = Extras.velocidad { m -> trabajando.value = m }
    trabajando.value = null
}

/**
 * Mide la velocidad y la guarda para hoy.
 */
internal suspend fun CoroutineScope.medirVelocidad(
    midiendo: MutableState<String?>,
    id: String,
    velocidades: MutableState<List<Pair<LocalDateTime, Double>>>,
    msj: MutableState<Pair<String, Tipo>?>
) {
    val v = Extras.velocidad { t -> midiendo.value = t }
    v.pcBajada?.also { bajada ->
        Monitoreo.guardarVelocidad(id, bajada)
        // Reloads after saving so the list includes the new reading.
        velocidades.value = Monitoreo.velocidades(id)
        msj.value = "Bajada: %.1f Mbps (queda anotada para hoy).".format(bajada) to Tipo.OK
    } ?: run {
        msj.value = "No se pudo medir la velocidad." to Tipo.MAL
    }
    midiendo.value = null
}
