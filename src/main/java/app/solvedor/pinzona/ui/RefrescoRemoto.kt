/*
 * Suspending wrapper that calls Rt.refrescar in the caller's coroutine context.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt

class RefrescoRemoto {
    suspend fun ejecutar() {
        Rt.refrescar()
    }
}
