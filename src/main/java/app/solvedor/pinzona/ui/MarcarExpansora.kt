/*
 * Passes the caller-given pe and the Asis expansoraMarca to Expansora.marcar over one router
 * connection, closed when done; any exception returns as a failed Result.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Expansora
import app.solvedor.pinzona.instalador.Equipo
import app.solvedor.pinzona.instalador.Opciones
import app.solvedor.pinzona.mikrotik.RouterOsApi

internal suspend fun marcarExpansora(
    opciones: Opciones,
    equipo: Equipo,
    asis: Asis,
    pe: String,
): Result<Unit> = runCatching {
    RouterOsApi.conectar(opciones.ipRouter, equipo.usuario, asis.claveFinal).use { api ->
        Expansora.marcar(api, pe, asis.expansoraMarca)
    }
}
