/*
 * Measures every line in lineas order, all on one shared session.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

suspend fun medirTodas(balancer: Bal): List<Balanceo.Medida> =
    balancer.api().use { a ->
        balancer.lineas.map { l ->
            Balanceo.medir(a, l.n, l.datosContados || l.tipo == Balanceo.Tipo.MOVIL) {
                balancer.api(120_000)
            }
        }
    }
