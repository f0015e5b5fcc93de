package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi

/**
 * Abre una conexión de un solo uso al router configurado, corre [f] sobre ella
 * y la cierra al terminar.
 */
internal suspend fun ejecutarEnRouter(f: (RouterOsApi) -> String): String {
    // Rt.cfg must be set before this is called, or it throws.
    val c = Rt.cfg!!
    // use closes the connection even when f throws.
    return Rt.abrirApi(c).use { f(it) }
}
