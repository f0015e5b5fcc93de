package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt

/** Sube la configuración del router si hay una y luego refresca. */
internal suspend fun subirRouterSiHay() {
    Rt.cfg?.let { c ->
        runCatching { Rt.subirRouter(c) }   // un fallo al subir se ignora
    }
    // Refreshes even when there was no cfg or the upload failed.
    Rt.refrescar()
}
