package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo
import app.solvedor.pinzona.data.Rt

/** Lee, una sola vez, lo que la máquina tiene hecho. */
internal suspend fun cargarEstadoBalanceo(): Balanceo.Estado {
    // Rt.cfg must already be set before this is called; if it is null, the !! throws here and
    // nothing is read.
    val cfg = Rt.cfg!!
    // use closes the API connection after this single read, even when Balanceo.estado throws.
    return Rt.abrirApi(cfg).use { Balanceo.estado(it) }
}
