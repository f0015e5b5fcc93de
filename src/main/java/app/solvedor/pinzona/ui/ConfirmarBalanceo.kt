/*
 * Confirms, then returns what Balanceo.hay reports on the same session.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

suspend fun confirmarBalanceo(balancer: Bal): Boolean =
    balancer.api().use { a ->
        Balanceo.confirmar(a)
        Balanceo.hay(a)
    }
