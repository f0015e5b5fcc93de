/*
 * Returns the string crearFichaTecnica builds from a live router connection, which use closes
 * afterwards; connection or query exceptions arrive as a failed Result.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.instalador.Equipo
import app.solvedor.pinzona.instalador.Opciones
import app.solvedor.pinzona.mikrotik.RouterOsApi

internal suspend fun fichaTecnica(opciones: Opciones, equipo: Equipo, asis: Asis): Result<String> =
    runCatching {
        RouterOsApi.conectar(opciones.ipRouter, equipo.usuario, asis.claveFinal).use { api ->
            crearFichaTecnica(api)
        }
    }
