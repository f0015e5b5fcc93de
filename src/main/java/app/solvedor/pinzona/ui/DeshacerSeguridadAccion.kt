package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt

/** Acción "Deshacer": revierte el perfil de seguridad aplicado al router. */
internal class DeshacerSeguridadAccion : suspend () -> Unit {
    /**
     * Runs as a suspend call, so it must be invoked from a coroutine.
     */
    override suspend fun invoke() {
        Rt.deshacerSeguridad()
    }
}
