/*
 * Applies a plan on one session, storing each progress message in balancer.mensaje.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

suspend fun aplicarPlan(
    balancer: Bal,
    plan: Balanceo.Plan,
): Balanceo.Resultado =
    balancer.api().use { a -> Balanceo.aplicar(a, plan) { balancer.mensaje = it } }
