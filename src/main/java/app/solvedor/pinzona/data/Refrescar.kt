package app.solvedor.pinzona.data

/**
 * Calls prepararSoporte with its default argument, unlike permitirSoporte, which passes true.
 */
private suspend fun refrescar() {
    Rt.prepararSoporte()
}
