/*
 * Opens a router API session from the configuration in Rt, which must be non-null.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi

private suspend fun abrirApiRouter(): RouterOsApi = Rt.abrirApi(Rt.cfg!!)
