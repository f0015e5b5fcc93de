/*
 * Opens a router connection, wraps it in Herramientas and calls noCompartir(true); the connection
 * closes afterwards, and failures come back as a Result rather than being thrown.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.instalador.Equipo
import app.solvedor.pinzona.instalador.Opciones
import app.solvedor.pinzona.mikrotik.Herramientas
import app.solvedor.pinzona.mikrotik.RouterOsApi

internal suspend fun noCompartir(opciones: Opciones, equipo: Equipo, asis: Asis): Result<Unit> =
    runCatching {
        RouterOsApi.conectar(opciones.ipRouter, equipo.usuario, asis.claveFinal).use { it ->
            Herramientas(it).noCompartir(true)
        }
    }
