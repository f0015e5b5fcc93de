/*
 * Suspends on Actualizacion.bajarEInstalar; any failure it throws reaches the caller.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Actualizacion

internal class PantallaActualizarInstalar {
    suspend operator fun invoke() {
        Actualizacion.bajarEInstalar()
    }
}
