package app.solvedor.pinzona.data

/** Refresca los datos del router activo. */
suspend fun refrescarRemoto() {
    // Suspends until the active router's data is refreshed. Callers that must not wait launch it
    // on Rt.fondo.
    Rt.refrescar()
}
