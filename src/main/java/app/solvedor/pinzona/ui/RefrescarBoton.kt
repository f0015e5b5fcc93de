package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt

/** El botón de refrescar. */
private suspend fun refrescarBoton() {
    // Suspends until Rt.refrescar returns, so callers must launch this from a coroutine scope.
    Rt.refrescar()
}
