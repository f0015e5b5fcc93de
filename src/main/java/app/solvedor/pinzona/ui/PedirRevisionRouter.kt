/*
 * Builds the coroutine job that sends the typed text to remote support as a help request. It
 * reports success, or the failure message, through shared Compose states and then clears the
 * sending flag.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Rt
import kotlinx.coroutines.CoroutineScope

/** El trabajo de "Que revisen mi router", para `scope.launch`. */
internal fun trabajoRevisarRouter(
    texto: MutableState<String>,
    resultado: MutableState<Pair<String, Tipo>?>,
    enviando: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = { pedirRevisionRouter(texto, resultado, enviando) }

private suspend fun pedirRevisionRouter(
    texto: MutableState<String>,
    resultado: MutableState<Pair<String, Tipo>?>,
    enviando: MutableState<Boolean>)
{
    try
    {
        // `!= true` also treats a null setting as off, so permission is granted in that case too.
        if (Rt.soporteRemoto != true)
        {
            Rt.permitirSoporte(true)
        }

        Rt.prepararSoporte(true)

        val msg = texto.value.trim()
        Rt.pedirAyuda(msg)
        // The text is cleared only after the request returns without throwing, so a failed send
        // keeps what the user typed.
        texto.value = ""
        resultado.value = "Listo: soporte ya recibió tu pedido y revisará tu router. Te " +
            "responden por el chat de soporte y por WhatsApp." to
            Tipo.OK
    } catch (e: Exception) { resultado.value = (e.message ?: "No se pudo enviar. " +
        "Revisa tu internet.") to Tipo.MAL }

    enviando.value = false
}
