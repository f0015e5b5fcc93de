/*
 * Sends a WhatsApp test and shows the text Alertas returns as an OK message, or the exception text
 * as MAL.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Alertas
import kotlin.Pair

/**
 * Manda un mensaje de prueba por WhatsApp.
 */
suspend fun probarAvisosWhatsapp(mensaje: MutableState<Pair<String, Tipo>?>) {
    mensaje.value =
        try {
            Alertas.probarWhatsapp() to Tipo.OK
        } catch (e: Throwable) {
            (e.message ?: "") to Tipo.MAL
        }
}
