package app.solvedor.pinzona.data

/**
 * Passes true to Rt.prepararSoporte, unlike refrescar, which uses its default argument.
 */
internal suspend fun permitirSoporte() = Rt.prepararSoporte(true)
