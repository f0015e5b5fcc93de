/*
 * Runs Monitoreo.instalar over a router connection opened with the Equipo user and the Asis final
 * password; the connection closes even on error, and exceptions become a failed Result.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Monitoreo
import app.solvedor.pinzona.instalador.Equipo
import app.solvedor.pinzona.instalador.Opciones
import app.solvedor.pinzona.mikrotik.RouterOsApi

internal suspend fun instalarMonitoreo(opciones: Opciones, equipo: Equipo, asis: Asis): Result<Unit> =
    runCatching {
        RouterOsApi.conectar(opciones.ipRouter, equipo.usuario, asis.claveFinal).use { api ->
            Monitoreo.instalar(api)
        }
    }
