package app.solvedor.pinzona.ui

import app.solvedor.pinzona.mikrotik.EquipoLibre

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QuitarColaDeLibre(
    private val libre: EquipoLibre,
) {
    suspend fun ejecutar() {
        // Any failure thrown by quitarDeCola is caught and dropped here, so the caller
        // never learns whether it ran.
        runCatching {
            // Dispatchers.IO moves the call off the caller's dispatcher, so a blocking call does
            // not hold it up.
            withContext(Dispatchers.IO) { quitarDeCola(libre) }
        }
    }
}
