package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Ayuda
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt

/** Ayuda remota: RustDesk con el servidor de PinZona, que revisen el router y la configuración para copiar. */
@Composable
fun PantallaAyuda() = Pagina {
    val scope = rememberCoroutineScope()
    // Starts false and survives recomposition. The config card receives it to show that it was
    // copied.
    val copiado = remember { mutableStateOf(false) }
    // El WhatsApp de soporte viene en la configuración de la nube.
    LaunchedEffect(Unit) { runCatching { Nube.cargarConfig() } }
    Titulo("Ayuda remota", "Soporte de PinZona te ayuda desde lejos, solo cuando tú lo pides.")
    Tarjeta(Modifier.fillMaxWidth()) { TarjetaAyudaRemota(scope, this) }
    // The router check card appears only when a router is configured.
    if (Rt.cfg != null) Tarjeta(Modifier.fillMaxWidth().padding(top = 12.dp)) { with(TarjetaRevisarRouter(scope)) { Content() } }
    Tarjeta(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // The clipboard is read here because a composable is needed for it, and it is then passed
        // into the card.
        with(TarjetaConfiguracionRustDesk(LocalClipboardManager.current, copiado)) { Content() }
    }
}

/** La configuración del servidor, para seleccionarla a mano. */
@Composable
fun TextoConfiguracionServidor() =
    Text(Ayuda.config, color = Pz.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 6.dp))
