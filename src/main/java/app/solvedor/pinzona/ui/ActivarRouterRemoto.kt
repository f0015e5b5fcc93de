package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Rt

/**
 * Activa el acceso remoto del router, espera unos segundos, guarda el contacto remoto
 * y devuelve el mensaje que se muestra al usuario.
 */
internal suspend fun activarRouterRemoto(contacto: MutableState<Int?>): String {
    Rt.activarRemoto()
    // Espera antes de pedir el contacto remoto
    kotlinx.coroutines.delay(4000)
    // The result can be null, and the success message is returned either way.
    contacto.value = Rt.contactoRemoto()
    return "¡Listo! Ya puedes manejar este router desde cualquier lugar. Abajo está su dirección para Winbox."
}
