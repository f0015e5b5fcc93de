package app.solvedor.pinzona.data

/** Refresco que ignora cualquier fallo y deja el caché como está. */
internal suspend fun refrescarSeguro() {
    // A failure here is swallowed, including the exception itself, so callers never see why.
    runCatching { Rt.refrescar() }
}
