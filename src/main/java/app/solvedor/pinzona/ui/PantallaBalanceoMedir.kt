/*
 * Measures every line of e, stores the results in b.medidas, then passes to reajustar only lines
 * with a positive download.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

suspend fun medirLineas(b: Bal, e: Balanceo.Estado): List<Balanceo.Medida> = b.api().use { a ->
    val m = e.lineas.map { Balanceo.medir(a, it.n, onTramo = { b.api(120_000) }) }
    b.medidas = m
    Balanceo.reajustar(a, m.associate { it.n to (it.bajada?.toInt() ?: 0) }.filterValues { it > 0 })
    m
}
