/*
 * Reads the state the same way as leerEstado, with one session per call.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

suspend fun leerEstadoAlternativo(balancer: Bal): Balanceo.Estado =
    balancer.api().use { Balanceo.estado(it) }
