/*
 * Shows the technician's tool screen as a fixed list of tool cards laid out three per row. Each
 * card can open a lock dialog, start its action in a coroutine, or switch the app's current
 * screen. Master.permitido decides whether locking applies at all, and Master.necesita checks each
 * tool's screen name. Two pieces of state are shared with the cards' click handlers: bloqueada
 * holds the tool whose lock dialog is open, and msj is shown as a notice above the grid. Apart
 * from the screen, notificar posts a desktop tray notification through AWT.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.LiveHelp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WifiFind
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Master

import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon

import kotlinx.coroutines.launch

/**
 * runCatching turns any AWT failure, such as adding the tray icon, into a failed Result instead of
 * an exception. When the system tray is unsupported, nothing is shown and the call still returns
 * success.
 */
fun notificar(titulo: String, texto: String): Result<Unit> = runCatching {
    if (SystemTray.isSupported()) {
        val bandeja = SystemTray.getSystemTray()
        val img = Toolkit.getDefaultToolkit().createImage(Pz::class.java.getResource("/icono.png"))
        // Reuse the app's tray icon if it is already installed
        val icon = bandeja.trayIcons.firstOrNull { it.toolTip == "PinZona" } ?: TrayIcon(img, "PinZona").also {
            // Auto-size scales the image to whatever size the platform's tray slot has.
            it.isImageAutoSize = true
            // The icon is registered with the "PinZona" tooltip, so later calls find it through
            // the lookup above instead of adding another one.
            bandeja.add(it)
        }
        // The message is always sent with the INFO type, whatever titulo or texto contain.
        icon.displayMessage(titulo, texto, TrayIcon.MessageType.INFO)
    }
}

@Composable
fun PantallaCaja() {
    // The scope is tied to this composable, so actions launched from card clicks are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A non-null value opens the lock dialog below, and both dismissing it and pressing its button
    // reset the value to null.
    var bloqueada by remember { mutableStateOf<Herramienta?>(null) }
    // Kept as a State object rather than a delegate because the same holder is passed to
    // ejecutarHerramienta.
    val msj = remember { mutableStateOf<String?>(null) }
    // When this is true, no card is locked and the Master notice is hidden, whatever
    // Master.necesita returns.
    val libres = Master.permitido
    // The list is rebuilt on every recomposition, and its order is the grid order. Several entries
    // share a destination, for example four go to Pantalla.Herramientas.
    val herramientas = listOf(
        Herramienta(
            "Doctor PinZona", "Revisa todo de un toque y arregla lo más común: internet, portal, hora, blindaje.",
            Icons.Default.HealthAndSafety, Color(0xFF00CD87), true, Pantalla.Doctor,
        ),
        Herramienta(
            "Problemas frecuentes",
            "El cliente dice 'no me sale el portal' o 'no navego': escoges el problema y PinZona lo revisa.",
            Icons.Default.LiveHelp, Color(0xFF4C8DFF), true, Pantalla.Doctor,
        ),
        Herramienta(
            "Configurar router", "Deja un MikroTik nuevo listo para vender: internet, WiFi, portal, blindaje, puerto libre.",
            Icons.Default.Build, Color(0xFFF0BA0A), true, Pantalla.Configurar,
        ),
        Herramienta(
            "Respaldos", "Guarda la configuración del router y la devuelve con un clic si algo se daña.",
            Icons.Default.Backup, Color(0xFF8E7CFF), true, Pantalla.Respaldos,
        ),
        Herramienta(
            "Libreta", "Guías para resolver problemas sin internet y scripts listos (o los tuyos) para el router.",
            Icons.Default.MenuBook, Color(0xFF00B8D9), true, Pantalla.Libreta,
        ),
        Herramienta("Salud del router", "Temperatura, voltaje, apagones y cómo se porta el internet de tu proveedor.", Icons.Default.Thermostat, Color(0xFFFF9F43), false, Pantalla.Salud),
        Herramienta("Blindaje", "Cierra el router a los ataques de internet sin tocar a tus clientes.", Icons.Default.Shield, Color(0xFF00CD87), false, Pantalla.Blindaje),
        Herramienta("Herramientas del router", "WiFi, hotspot, prueba gratis, no compartir la ficha, hora, equipos con paso libre.", Icons.Default.Handyman, Color(0xFFFF9F43), false, Pantalla.Herramientas),
        Herramienta("Actualizar RouterOS", "Busca e instala la versión nueva del router y su firmware.", Icons.Default.SystemUpdate, Color(0xFF4C8DFF), true, Pantalla.Herramientas),
        Herramienta("Prueba de velocidad", "Cuánto internet llega y si el Starlink está perdiendo señal.", Icons.Default.Speed, Color(0xFF00CD87), true, Pantalla.Herramientas),
        Herramienta("Redes WiFi vecinas", "Ve las redes de alrededor y escoge el canal con menos interferencia.", Icons.Default.WifiFind, Color(0xFF8E7CFF), true, Pantalla.Herramientas),
        Herramienta("Winbox", "Abre Winbox ya conectado a cada router, sin escribir IP ni clave. Se actualiza solo.", Icons.Default.Terminal, Color(0xFF00B8D9), true, Pantalla.Winbox),
        Herramienta(
            "Pasarme de MikroTicket", "Pasa planes y fichas de MikroTicket a PinZona sin perder lo vendido. Guarda un respaldo y se puede deshacer.",
            Icons.Default.SwapHoriz, Color(0xFFF0BA0A), false, Pantalla.Mikroticket,
        ),
    )
    Pagina {
        Titulo("Herramientas del técnico", "Todo lo que necesitas para instalar, mantener y resolver problemas.")
        if (!libres) {
            // The fallback text is used when Master.estado is null or carries no precioTexto.
            val precioTexto = Master.estado?.precioTexto ?: "30 \$/mes o 300 \$ pago único"
            Aviso(
                "Las herramientas con candado son de PinZona Master ($precioTexto). Toca una para ver cómo activarlo.",
                Tipo.INFO, Modifier.padding(bottom = 12.dp),
            )
        }
        // The notice appears only while msj holds a non-null string.
        msj.value?.let { Aviso(it, Tipo.INFO, Modifier.padding(bottom = 12.dp)) }
        // Thirteen tools split into rows of 3, 3, 3, 3 and 1.
        herramientas.chunked(3).forEach { fila ->
            Row(
                Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                fila.forEach { h ->
                    // Locked when the tool's screen requires PinZona Master and it is not active
                    val cerrada = !libres && h.ir != null && Master.necesita(h.ir.name)
                    Tarjeta(
                        Modifier
                            .weight(1f)
                            .height(205.dp)
                            .clickable {
                                // The lock check comes first, so a locked tool never runs its
                                // action or navigates. After that an action wins over navigation,
                                // and a tool with neither does nothing on click.
                                if (cerrada) bloqueada = h
                                else if (h.accion != null) scope.launch { ejecutarHerramienta(h, msj) }
                                else h.ir?.let { Nav.actual = it }
                            },
                        18.dp,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon sits on a circle of its own color at 15% alpha, so each
                            // card's badge matches its tint.
                            Box(Modifier.size(34.dp).clip(CircleShape).background(h.color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                                Icon(h.icono, null, Modifier.size(19.dp), tint = h.color)
                            }
                            Spacer(Modifier.weight(1f))
                            // The gold lock appears only on cards that the click handler would
                            // also treat as locked.
                            if (cerrada) Icon(Icons.Default.Lock, contentDescription = null, Modifier.size(18.dp), tint = Pz.gold)
                        }
                        Text(h.titulo, color = Pz.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
                        Text(h.que, color = Pz.text2, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
                // This pads short rows with empty weighted spacers. For the last row of one card,
                // two spacers are added, so the card keeps one third of the width instead of
                // stretching.
                repeat(3 - fila.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        Proximamente()
    }
    // The dialog is outside Pagina and names the locked tool by its titulo.
    bloqueada?.let { h ->
        val fondo = Pz.fondo
        AlertDialog(
            onDismissRequest = { bloqueada = null },
            confirmButton = { TextButton(onClick = { bloqueada = null }) { Text("Entendido") } },
            title = { Text("\"${h.titulo}\" es de PinZona Master") },
            text = { Text("Activa PinZona Master para usar esta herramienta.") },
            shape = RoundedCornerShape(8.dp),
            containerColor = fondo,
        )
    }
}
