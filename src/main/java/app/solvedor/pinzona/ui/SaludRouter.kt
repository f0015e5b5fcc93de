package app.solvedor.pinzona.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.solvedor.pinzona.data.Monitoreo

/** Último estado de salud conocido del router, observable desde la interfaz. */
object SaludRouter {
    /**
     * Stays null until something stores a reading. Compose state lets screens update when it
     * changes.
     */
    var salud: Monitoreo.Salud? by mutableStateOf(null)
    /** De dónde vino la salud guardada. */
    var de: String? by mutableStateOf(null)
}
