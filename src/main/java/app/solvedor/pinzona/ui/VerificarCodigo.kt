/*
 * Checks the code for the email through Nube.verificar; despues runs only if that call returns
 * normally.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Nube

suspend fun verificarCodigo(correo: MutableState<String>, codigo: MutableState<String>) {
    Nube.verificar(valorCorreo(correo), valorCodigo(codigo)); despues()
}
