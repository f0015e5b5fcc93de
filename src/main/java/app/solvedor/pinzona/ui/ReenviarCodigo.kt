/*
 * Asks Nube.reenviar to send the code again, then moves to the new-password step.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Nube

suspend fun reenviarCodigo(
    correo: MutableState<String>, info: MutableState<String?>, modo: MutableState<Modo>,
) {
    val aviso = Nube.reenviar(valorCorreo(correo), true)
    // A blank notice is stored as null.
    fijarInfo(info, aviso.ifBlank { null })
    fijarModo(modo, Modo.NUEVA_CLAVE)
}
