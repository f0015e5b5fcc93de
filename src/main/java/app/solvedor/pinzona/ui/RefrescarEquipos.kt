/*
 * Wraps Equipos.refrescar as a suspend call, so it must run inside a coroutine.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Equipos

/** Refresca los equipos. */
private suspend fun refrescarEquipos() {
    Equipos.refrescar()
}
