/*
 * Draws the remote-help card inside the caller's column: the numbered instructions, a button that
 * starts remote help, a WhatsApp button, and a progress bar. Notices for status, ID and error
 * follow. The remote-help button launches abrirAyuda in the given scope, and everything below the
 * buttons is read from Ayuda's current values.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Ayuda
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.abrirAyuda

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TarjetaAyudaRemota(
    scope: CoroutineScope,
    columnScope: ColumnScope)
{
    with(columnScope)
    {
        Text(
            "Cómo funciona",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = Pz.text)
        Text(
            "1. Toca \"Pedir ayuda remota\". Se abre una ventana (RustDesk) con tu ID y una clave.",
            color = Pz.text,
            modifier = Modifier.padding(top = 6.dp))
        Text("2. Mándale a soporte tu ID y la clave por WhatsApp.", color = Pz.text)
        Text(
            "3. Soporte ve tu pantalla y te ayuda. Tú ves todo lo que hace y puedes cortar " +
                "cuando quieras cerrando esa ventana.",
            color = Pz.text)
        Text(
            "La conexión pasa solo por el servidor propio de PinZona. La clave cambia cada " +
                "vez, así que nadie puede entrar después sin que le des una nueva.",
            color = Pz.text3,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(top = 14.dp))
        {
            // Both the label and the enabled flag depend on Ayuda.avance. A non-null value, for
            // example 40, shows "Bajando 40 %…" and disables the button, so a second abrirAyuda
            // cannot be launched during that time.
            Boton(
                if (Ayuda.avance != null) {
                    "Bajando ${Ayuda.avance} %…"
                } else {
                    "Pedir ayuda remota"
                },
                Icons.Filled.SupportAgent,
                enabled = Ayuda.avance == null,
                onClick = {
                    scope.launch {
                        // This runs in the caller's scope rather than in composition, so its
                        // lifetime follows that scope.
                        abrirAyuda()
                    }
                })
            Boton2(
                "Escribir a soporte por WhatsApp",
                Icons.Filled.Chat,
                enabled = !Nube.config?.whatsapp.isNullOrBlank(),
                onClick = { Sistema.abrirWeb(Ayuda.whatsapp()) })
        }
        // Copying the property into a local lets the null check smart-cast it for the arithmetic
        // below.
        val avance = Ayuda.avance
        if (avance != null)
        {
            // avance / 100f maps a percentage to the indicator's 0f–1f range, so 40 becomes 0.4f.
            // Keying remember on avance rebuilds the lambda only when the percentage changes.
            val prograso = remember(avance)
            {
                { avance / 100f }
            }
            LinearProgressIndicator(
                progress = prograso,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                color = Pz.green)
        }
        // The status, ID and error notices are checked independently, so any combination of them
        // can appear at once.
        val trabajo = Ayuda.estado
        if (trabajo != null)
        {
            Aviso(trabajo, Tipo.INFO, Modifier.padding(top = 10.dp))
        }
        val id = Ayuda.id
        if (id != null)
        {
            Aviso(
                "Tu ID es $id. Ya va puesto en el mensaje de WhatsApp; solo escribe la clave " +
                    "que ves en la ventana.",
                Tipo.OK,
                Modifier.padding(top = 8.dp))
        }
        val fallo = Ayuda.error
        if (fallo != null)
        {
            // An error is shown with Tipo.MAL, after any status or ID notice.
            Aviso(fallo, Tipo.MAL, Modifier.padding(top = 10.dp))
        }
    }
}
