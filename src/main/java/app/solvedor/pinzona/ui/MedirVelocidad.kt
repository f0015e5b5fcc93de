package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Extras

// Mide la velocidad; va mostrando en qué está mientras tanto.
suspend fun medirVelocidad(trabajando: MutableState<String?>, vel: MutableState<Extras.Velocidad?>) {
    vel.value = Extras.velocidad { m -> trabajando.value = m }
    // Cleared only after a result is stored. If velocidad throws, the last progress text stays.
    trabajando.value = null
}
