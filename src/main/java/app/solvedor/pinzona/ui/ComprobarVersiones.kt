package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Extras

// Pregunta cuál RouterOS hay y si hay uno nuevo.
suspend fun comprobarVersiones(u: String, k: String, versiones: MutableState<Extras.Versiones?>): String {
    val v = Extras.versiones(u, k)
    // The versions are stored before the message is built, so the screen gets them alongside the
    // returned text.
    versiones.value = v
    return if (v.hayRouterOs) "Hay RouterOS ${v.ultima} (tienes ${v.instalada})." else "RouterOS está al día (${v.instalada})."
}
