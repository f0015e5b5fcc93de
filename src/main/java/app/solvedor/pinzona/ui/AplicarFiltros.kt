/*
 * Applies the filters enabled in Asis over one router connection, which use closes afterwards; any
 * thrown exception becomes a failed Result.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Filtro
import app.solvedor.pinzona.instalador.Equipo
import app.solvedor.pinzona.instalador.Opciones
import app.solvedor.pinzona.mikrotik.RouterOsApi

internal suspend fun aplicarFiltros(opciones: Opciones, equipo: Equipo, asis: Asis): Result<Unit> =
    runCatching {
        RouterOsApi.conectar(opciones.ipRouter, equipo.usuario, asis.claveFinal).use { api ->
            if (asis.filtroAdultos) Filtro.adultos(api, true)
            if (asis.filtroPirateria) Filtro.bloquearCategoria(api, "pirateria")
        }
    }
