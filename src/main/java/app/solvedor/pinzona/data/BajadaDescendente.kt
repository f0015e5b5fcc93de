/*
 * Compares b's bajada to a's, so Activo lists sort by bajada, largest first.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Activo

private class BajadaDescendente : Comparator<Activo> {
    override fun compare(a: Activo, b: Activo) = b.bajada.compareTo(a.bajada)
}
