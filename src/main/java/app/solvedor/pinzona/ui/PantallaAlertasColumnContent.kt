package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Alertas
import app.solvedor.pinzona.data.Rt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PantallaAlertasColumnContent(
    private val estado: Alertas.Estado,
    private val caida: MutableState<Boolean>,
    private val trabajando: MutableState<Boolean>,
    private val reinicio: MutableState<Boolean>,
    private val login: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val estadoState: MutableState<Alertas.Estado>,
    private val ultimas: MutableState<List<Alertas.Alerta>>,
    private val tel: MutableState<String>,
    private val wa: MutableState<Alertas.Whatsapp?>
) : @Composable ColumnScope.() -> Unit {
    
    /**
     * This draws from the `estado` snapshot it was given. `estadoState` and the other states are
     * passed on to `instalar` so the install can write the new state back.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // When `estado.lineas` is empty, the subtitle describes the one-minute check instead of
        // listing the balanced lines.
        Interruptor(titulo = "Se cayó o volvió un internet", sub = if (estado.lineas.isNotEmpty()) "Vigila cada línea del balanceo: ${estado.lineas.joinToString()}." else "Revisa el internet cada minuto.", checked = caida.value, enabled = !trabajando.value, onChange = { caida.value = it })
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = Pz.borde)
        Interruptor(titulo = "El router se reinició", sub = "Por un corte de luz o porque alguien lo reinició.", checked = reinicio.value, enabled = !trabajando.value, onChange = { reinicio.value = it })
        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = Pz.borde)
        Interruptor(titulo = "Alguien falló al entrar al router", sub = "Clave equivocada en Winbox, la web, SSH o la API. Te dice el usuario y desde qué IP.", checked = login.value, enabled = !trabajando.value, onChange = { login.value = it })
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The save button needs at least one alert switched on and no job running, so an
            // install never goes out with every alert off. The label reads "Guardar" when the
            // alerts are already installed and "Prender" when they are not.
            Boton(texto = if (estado.instalado) "Guardar avisos" else "Prender avisos", icono = Icons.Filled.NotificationsActive, onClick = {
                instalar(scope, trabajando, msj, caida, reinicio, login, estadoState, ultimas, tel, wa)
            }, enabled = !trabajando.value && (caida.value || reinicio.value || login.value))
            if (estado.instalado) {
                // `trabajando` is set before the coroutine starts, so every switch and button is
                // disabled in the same recomposition and a second tap can't launch the routine
                // again.
                Boton2(texto = "Apagar avisos", icono = Icons.Filled.NotificationsOff, onClick = {
                    trabajando.value = true
                    scope.launch(block = { alertasApagarRutina() })
                }, enabled = !trabajando.value, color = Pz.red)
            }
            // This takes up the leftover width, which pushes the status text to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            Text(text = if (estado.instalado) "● Prendidos en ${Rt.cfg?.nombre}" else "Apagados", fontSize = 13.sp, color = if (estado.instalado) Pz.green else Pz.text3)
        }
    }
}
