/*
 * Reads the alert state through an API session opened from Rt.cfg and closed by use afterwards.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Alertas
import app.solvedor.pinzona.data.Rt
import kotlinx.coroutines.CoroutineScope

class LeerAvisos {

    suspend operator fun invoke(scope: CoroutineScope): Alertas.Estado {
        // Throws if no configuration is set.
        val cfg = Rt.cfg!!
        return Rt.abrirApi(cfg).use { api -> Alertas.estado(api) }
    }
}
