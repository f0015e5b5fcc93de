package app.solvedor.pinzona.data

/**
 * Calls prepararSoporte with its default argument, unlike prepararSoporteForzado, which passes true.
 */
internal suspend fun prepararSoporteSiPermitido() {
    // Without forzar, this does nothing unless soporteRemoto is true.
    Rt.prepararSoporte()
}
