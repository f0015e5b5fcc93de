package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.MetodoPago
import app.solvedor.pinzona.data.Nube
import kotlinx.coroutines.launch

/** Chip de PinZona Master (Inicio): su estado; al tocarlo abre [TarjetaMaster]. */
@Composable
fun ChipMaster() {
    // Whether the dialog is open lives only in this chip.
    var abierta by remember { mutableStateOf(false) }
    // A null estado counts as not active.
    val activo = Master.estado?.activo == true
    val c = if (activo) Pz.gold else Pz.text2
    Row(
        Modifier.clip(RoundedCornerShape(16.dp)).background(c.copy(alpha = 0.12f))
            .border(1.dp, c.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .clickable { abierta = true }.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.WorkspacePremium, null, Modifier.size(16.dp), tint = c)
        Spacer(Modifier.width(6.dp))
        // Falls back to the product name when there is no estado text.
        Text(Master.estado?.texto ?: "PinZona Master", color = c, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    // The card scrolls inside the dialog, because it can be longer than the window.
    if (abierta) AlertDialog(
        onDismissRequest = { abierta = false },
        confirmButton = { TextoBoton("Cerrar") { abierta = false } },
        title = { Text("PinZona Master") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { TarjetaMaster() } },
        containerColor = Pz.fondo,
    )
}

/** PinZona Master: el estado, las computadoras de la cuenta (con "Quitar") y el reporte de un pago. */
@Composable
fun TarjetaMaster() {
    val scope = rememberCoroutineScope()
    var msj by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    var ocupado by remember { mutableStateOf(false) }
    // A missing or empty method list becomes a single "Pago móvil" in VES with no details.
    val metodos = Nube.config?.metodos.orEmpty().ifEmpty { listOf(MetodoPago("pago_movil", "Pago móvil", "VES", "")) }
    // Remembered once, so it keeps the first method even if the list later changes.
    var metodo by remember { mutableStateOf(metodos.first()) }
    var unico by remember { mutableStateOf(false) }
    var referencia by remember { mutableStateOf("") }
    var monto by remember { mutableStateOf("") }
    // Una llamada a la vez; su mensaje, o su error, queda arriba.
    fun hacer(f: suspend () -> String) {
        // Disables "Quitar" and "Reportar pago" until f ends. On success the message is f's
        // result; on failure it is the exception message, or "No se pudo.".
        ocupado = true
        scope.launch {
            msj = runCatching { f() to Tipo.OK }.getOrElse { (it.message ?: "No se pudo.") to Tipo.MAL }
            ocupado = false
        }
    }
    Column {
        val e = Master.estado
        Text(e?.texto ?: "Sin PinZona Master", color = Pz.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Master.mensaje?.let { Text(it, color = Pz.text2, fontSize = 13.sp) }
        // The price line only shows for an estado that exists and is not active.
        e?.takeIf { !it.activo }?.let { Text("Cuesta ${it.precioTexto}, y vale para ${it.maxPcs} computadoras.", color = Pz.text2, fontSize = 13.sp) }
        msj?.let { Aviso(it.first, it.second, Modifier.padding(top = 8.dp)) }

        Seccion("Computadoras")
        if (Master.pcs.isEmpty()) Text("Ninguna todavía.", color = Pz.text3, fontSize = 13.sp)
        Master.pcs.forEach { pc ->
            Fila(pc.nombre + if (pc.esta) " (esta)" else "", pc.ultimo) {
                // The message names the computer that was removed.
                TextoBoton("Quitar", !ocupado, Pz.red) { hacer { Master.quitar(pc.id); "Se quitó ${pc.nombre}." } }
            }
        }

        Seccion("Reportar un pago")
        Opciones(listOf(false, true), unico, { if (it) "Pago único" else "Un mes" }) { unico = it }
        Spacer(Modifier.size(8.dp))
        Opciones(metodos, metodo, { it.nombre }) { metodo = it }
        metodo.datos.takeIf { it.isNotBlank() }?.let { Text(it, color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
        Campo("Referencia", referencia, Modifier.fillMaxWidth()) { referencia = it }
        Campo("Monto en Bs", monto, Modifier.fillMaxWidth(), numero = true) { monto = it }
        // Accepts a comma as the decimal point: "1234,5" gives 1234.5. Text like "1.234,5" gives
        // null and keeps the button disabled.
        val bs = monto.replace(',', '.').toDoubleOrNull()
        // Needs a non-blank reference and an amount that parses, as well as no call running.
        Boton("Reportar pago", enabled = !ocupado && referencia.isNotBlank() && bs != null, modifier = Modifier.padding(top = 8.dp)) {
            hacer { Master.reportarPago(unico, metodo.id, referencia.trim(), bs ?: 0.0, "", "") }
        }
    }
}
