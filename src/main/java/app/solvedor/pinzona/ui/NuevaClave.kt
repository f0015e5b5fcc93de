/*
 * Sets a new password by sending the email, code and new password to Nube.nuevaClave, then calls
 * despues once that call returns.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Nube

suspend fun nuevaClave(
    correo: MutableState<String>, codigo: MutableState<String>, clave: MutableState<String>,
) { Nube.nuevaClave(valorCorreo(correo), valorCodigo(codigo), valorClave(clave)) ; despues() }
