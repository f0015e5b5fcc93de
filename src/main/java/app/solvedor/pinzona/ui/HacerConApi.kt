package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi

/** Ejecuta f con una conexión API abierta y la cierra al terminar. */
private fun hacerConApi(f: (RouterOsApi) -> Unit) {
    // The connection is closed by use even if f throws; cfg must be set.
    Rt.abrirApi(Rt.cfg!!).use { f(it) }
}
