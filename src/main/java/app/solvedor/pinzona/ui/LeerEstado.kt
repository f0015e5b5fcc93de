/*
 * Reads the state on a session that use closes afterwards.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

suspend fun leerEstado(balancer: Bal): Balanceo.Estado =
    balancer.api().use { Balanceo.estado(it) }
