package app.solvedor.pinzona.data

/**
 * Passes true to Rt.prepararSoporte, unlike prepararSoporteSiPermitido, which uses its default argument.
 */
internal suspend fun prepararSoporteForzado() = Rt.prepararSoporte(true)
