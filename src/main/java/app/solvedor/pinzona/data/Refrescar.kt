package app.solvedor.pinzona.data

/**
 * Calls prepararSoporte with its default argument, unlike permitirSoporte, which passes true.
 */
internal suspend fun refrescar() {
    Rt.prepararSoporte()
}
