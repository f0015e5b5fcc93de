package app.solvedor.pinzona.data

/**
 * Passes true to Rt.prepararSoporte, unlike refrescar, which uses its default argument.
 */
private suspend fun permitirSoporte() = Rt.prepararSoporte(true)
