/*
 * Renders the body of the WhatsApp alerts card from shared state holders: wa holds the read
 * result, tel the typed number and msjWa the last message. Toggling the switch or pressing the
 * test button launches guardarAvisosWhatsapp or probarAvisosWhatsapp in the given scope, which are
 * handed these same holders.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Alertas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Detalle de Alertas por WhatsApp.
 */
class PantallaAlertasTarjetaContenido(
    private val scope: CoroutineScope,
    private val wa: MutableState<Alertas.Whatsapp?>,
    private val tel: MutableState<String>,
    private val msjWa: MutableState<Pair<String, Tipo>?>,
) {

    @Composable
    operator fun invoke(tarjeta: ColumnScope) {
        // Reading wa.value once during composition ties this card to that state, and null takes
        // the error branch.
        val w = wa.value
        if (w == null) {
            Text("No se pudo leer (¿hay internet?).", color = Pz.text2)
        } else {
            // The coming-soon notice shows whenever servicio is false, but the number field and
            // switch stay usable below it.
            if (!w.servicio) {
                Aviso(
                    "Muy pronto: los avisos por WhatsApp saldrán desde el número oficial de PinZona. " +
                        "Deja tu número listo y te llegan apenas se active.",
                    Tipo.INFO,
                    Modifier.padding(bottom = 10.dp),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                CampoTelefono(
                    "Tu WhatsApp",
                    tel.value,
                    Modifier.weight(1f),
                    onValueChange = { tel.value = it.take(24) },
                )
                Spacer(Modifier.width(12.dp))
                // checked follows w.activo, not the tapped value, so the switch moves only when wa
                // itself changes.
                Switch(
                    checked = w.activo,
                    onCheckedChange = { v ->
                        scope.launch { guardarAvisosWhatsapp(v, tel, wa, msjWa) }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Pz.sobreGreen,
                        checkedTrackColor = Pz.green,
                    ),
                )
            }
            Text(
                "Al prenderlo aceptas recibir estos avisos de PinZona por WhatsApp. " +
                    "Los apagas aquí cuando quieras.",
                color = Pz.text3, fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            // The test button needs both servicio and activo; either one false hides it.
            if (w.servicio && w.activo) {
                Boton2("Mandarme un WhatsApp de prueba", Icons.Filled.Send,
                    Modifier.padding(top = 8.dp)) {
                    scope.launch { probarAvisosWhatsapp(msjWa) }
                }
            }
        }
        // The message shows even when wa is null, split into its text and Tipo.
        msjWa.value?.let { (ms, tp) ->
            Aviso(ms, tp, Modifier.padding(top = 10.dp))
        }
    }
}
