/*
 * Exposes Rt.refrescar() to the UI package as a suspend function.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt

internal suspend fun refrescarRouter() {
    Rt.refrescar()
}
