/*
 * Keeps retrying the router connection with the assistant's saved address and credentials, then
 * records the outcome in the assistant state and the note. No connection sets step 1; a connection
 * still in Home mode resets step 0 with a retry note; otherwise it stores the device and clears
 * the note.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.instalador.Equipo
import app.solvedor.pinzona.instalador.Instalar

import kotlinx.coroutines.delay

/** Reintenta conectar con el router mientras se reinicia y deja una nota clara
 *  según lo que encuentre. */
internal suspend fun esperarModoAvanzado(a: Asis, nota: MutableState<String?>) {
    var listo: Equipo? = null
    // Once connected, the remaining iterations do nothing, so success ends the waiting early.
    repeat(45) {                                   // hasta ~3 min
        if (listo == null) {
            // Any connection failure becomes null, which keeps the loop retrying.
            listo = runCatching {
                Instalar(Sistema.ctx).conectar(a.ip, a.usuario, a.clave)
            }.getOrNull()
            if (listo == null) delay(4_000)
        }
    }
    val confirmado = listo
    if (confirmado == null) {
        nota.value = "No encuentro el router. Revisa que esta computadora esté " +
            "conectada al router y toca otra vez."
        a.modoPaso = 1
    } else if (confirmado.modoHome) {
        nota.value = "El router sigue en modo Home: el cambio no se confirmó a " +
            "tiempo. Repite: toca «Pasar a modo avanzado» y desconecta la corriente enseguida."
        a.modoPaso = 0
    } else {
        a.equipo = confirmado
        a.modoPaso = 0
        nota.value = null
    }
}
