package app.solvedor.pinzona.data

// Cambiar la fuente refresca de inmediato (sin esperar el ciclo).
internal suspend fun tasasCambiarFuente() {
    // Failures are handled by Tasas.actualizar, not here; the background loop keeps its own
    // 30-minute timing.
    Tasas.actualizar()
}
