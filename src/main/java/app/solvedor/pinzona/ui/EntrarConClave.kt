/*
 * Signs in with email and password; problems reach the caller as exceptions carrying user-facing
 * text.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Nube

suspend fun entrarConClave(
    correo: MutableState<String>,
    clave: MutableState<String>,
    info: MutableState<String?>,
    modo: MutableState<Modo>,
) {
    if (valorCorreo(correo).isBlank() || valorClave(clave).isBlank())
        throw Exception("Escribe tu correo y tu clave.")
    // True clears info and switches to the code step; false calls despues.
    if (Nube.entrar(valorCorreo(correo), valorClave(clave))) {
        fijarInfo(info, null); fijarModo(modo, Modo.CODIGO)
    } else despues()
}
