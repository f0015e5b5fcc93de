/*
 * Saves the WhatsApp alert setting and writes the outcome into mensaje as a text and Tipo pair: OK
 * on success, MAL with the exception text on any error.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Alertas
import kotlin.Pair

/**
 * Guarda la configuración de los avisos por WhatsApp. Con el interruptor
 * encendido exige un teléfono válido.
 */
suspend fun guardarAvisosWhatsapp(
    activo: Boolean,
    telefono: MutableState<String>,
    whatsapp: MutableState<Alertas.Whatsapp?>,
    mensaje: MutableState<Pair<String, Tipo>?>,
) {
    mensaje.value = try {
        // The phone is checked only when switching on, so turning alerts off saves whatever phone
        // text is present.
        if (activo && !telefonoOk(telefono.value, true)) {
            throw Exception("Escribe el teléfono con el código de país (ej. +58 4141234567).")
        }
        // Non-digits are stripped first, so "+58 414-1234567" is sent as "584141234567"; the
        // returned value replaces whatsapp.value.
        whatsapp.value = Alertas.guardarWhatsapp(telefono.value.filter { it.isDigit() }, activo)
        (if (activo) "Listo: los avisos también te llegan por WhatsApp." else "Avisos por WhatsApp apagados.") to Tipo.OK
    } catch (e: Throwable) {
        (e.message ?: "") to Tipo.MAL
    }
}
