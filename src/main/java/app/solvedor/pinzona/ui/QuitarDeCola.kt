package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Equipos
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.EquipoLibre

// Quita la regla de velocidad del equipo.
internal suspend fun quitarDeCola(libre: EquipoLibre) {
    // Fails with a null error if no router is configured; the API connection is closed even when
    // removal throws.
    Rt.abrirApi(Rt.cfg!!).use { api -> Equipos.quitarCola(api, libre.mac) }
}
