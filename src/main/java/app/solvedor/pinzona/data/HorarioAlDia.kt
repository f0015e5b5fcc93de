/*
 * Opens a router session and runs Herramientas.horarioAlDia, silently discarding any failure.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Herramientas

internal suspend fun horarioAlDia(config: RouterConfig) {
    runCatching { Rt.con(config) { _, api -> Herramientas(api).horarioAlDia() } }
}
