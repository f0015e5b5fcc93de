/*
 * Asks Rt.arreglarSeguridad to fix a finding, passing only its id.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.Seguridad

internal suspend fun arreglarHallazgo(hallazgo: Seguridad.Hallazgo) {
    Rt.arreglarSeguridad(hallazgo.id)
}
