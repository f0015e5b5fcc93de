package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Alertas
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.AvisoRouter
import kotlinx.coroutines.CoroutineScope

/**
 * Installs the alerts with the current toggle values, and with them the "ficha activada" notice
 * (AvisoRouter, same token) unless it is already there; true if both schedulers kept "test".
 */
class InstalarAvisos(
    private val c: RouterConfig,
    private val tk: String,
    private val caida: MutableState<Boolean>,
    private val reinicio: MutableState<Boolean>,
    private val login: MutableState<Boolean>,
) {

    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // The API connection is closed by use even if instalar throws; the options are read from
        // the toggles at call time.
        return Rt.abrirApi(c).use { api ->
            Alertas.instalar(
                api, tk,
                Alertas.Opciones(
                    caida.value,
                    reinicio.value,
                    login.value,
                ),
            ) && AvisoRouter(api).let { it.instalado(tk) || it.instalar(tk) }
        }
    }
}
