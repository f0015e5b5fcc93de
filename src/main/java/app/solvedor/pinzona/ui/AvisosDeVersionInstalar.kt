/*
 * Suspends while Actualizacion.bajarEInstalar runs; nothing here catches its failures.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Actualizacion

internal class AvisosDeVersionInstalar {
    suspend operator fun invoke() {
        Actualizacion.bajarEInstalar()
    }
}
