/*
 * Signs in with a Google ID token from EntrarGooglePc by passing it to Nube.entrarSocial.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Nube

suspend fun entrarConGoogle(info: MutableState<String?>) {
    fijarInfo(info, "Elige tu cuenta de Google en el navegador y vuelve aquí.")
    val token = EntrarGooglePc.idToken()
    // The hint is cleared before the null check, so it goes away in both outcomes.
    fijarInfo(info, null)
    if (token != null) { Nube.entrarSocial("google", token); despues() }
    else throw Exception("No terminaste de entrar con Google. Prueba otra vez.")
}
