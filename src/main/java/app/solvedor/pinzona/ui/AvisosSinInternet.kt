package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.VersionesRos

// Mensajes discretos que solo salen cuando hay algo que avisar: tu licencia Pro por
// vencer o sin revisar, y el RouterOS desactualizado.

/** El aviso de la licencia, a lo discreto. Nada si vas bien, si no eres Pro, o sin sesión:
 *  agua quieta hasta que hace falta. */
@Composable
fun AvisoLicencia() {
    // Renders nothing without a logged-in account, without a license state, or when the tier is
    // not "pro"; each early return leaves the slot empty.
    val cuenta = Nube.cuenta ?: return
    val e = cuenta.estado ?: return
    if (e.nivel != "pro") return

    val texto = when {
        // Licencia sin comprobar: el aviso que más importa.
        e.faltaRevisar -> "Hace ${cuenta(e.diasSinRevisar, "día", "días")} que no compruebo tu licencia." +
                " Conecta esta computadora a internet un momento para seguir con todo."
        // Branch order sets priority: an unchecked license wins over grace, grace over the 12-day
        // check, and that over the expiry countdown. Only the first true case is shown.
        e.enGracia -> "Tu licencia venció. Te doy unos días de gracia: conéctate a internet para" +
                " renovarla o comprobarla."
        // Covers 12 and more days while faltaRevisar is still false. At 12 days the text asks to
        // connect within 3 more days (15 - 12).
        e.diasSinRevisar >= 12 -> "Hace ${e.diasSinRevisar} días que no compruebo tu licencia." +
                " Conéctate a internet antes de ${15 - e.diasSinRevisar} días."
        // Covers only 0 to 3 days left. At 0 it reads "vence en 0 días", since only exactly 1
        // takes the singular.
        e.diasParaVencer in 0..3 -> "Tu licencia vence en ${e.diasParaVencer}" +
                " ${if (e.diasParaVencer == 1) "día" else "días"}. Si vas a un sitio sin internet," +
                " renuévala antes."
        else -> return
    }
    // Ámbar / rojo solo cuando ya hay que hacer algo: un aviso sosegado no grita.
    val color = if (e.faltaRevisar || e.enGracia) Pz.red else Pz.gold
    Franja(texto, color)
}

/** Avisa si el RouterOS del router es más viejo que la última versión conocida.
 *  Nada si está al día o si aún no sé la versión. */
@Composable
fun AvisoRouterOs() {
    val info = Rt.info ?: return
    // Keeps only the first space-separated token, so "7.14.3 (stable)" becomes "7.14.3". A null
    // version hides the notice.
    val actual = info.version?.trim()?.substringBefore(' ') ?: return
    // With no known newer version there is nothing to compare, so no notice.
    val ultima = VersionesRos.ultima(Sistema.ctx, actual) ?: return
    if (!VersionesRos.masVieja(actual, ultima)) return
    // La identidad va en la clave del Desvanecible: si cambio el router, el aviso vuelve a
    // salir aunque lo hubieras descartado.
    val id = Rt.cfg?.id
    // The key is built from the router id and the latest version, so a new release also brings the
    // notice back. A null id still makes a key, with "null" in it.
    Desvanecible("ros_${id}_$ultima") {
        Franja(
            "Este router tiene RouterOS $actual y ya salió la $ultima. Conviene actualizarlo" +
                " cuando el router tenga internet: Herramientas del técnico → Actualizar RouterOS.",
            Color(0xFF4C8DFF),
        )
    }
}

/** Pregunta si autorizas soporte remoto. Solo sale con router elegido, con sesión, y solo
 *  si todavía no hay respuesta. */
@Composable
fun DialogoSoporte() {
    // Once an answer is stored the dialog never shows again, and either button stores one.
    if (Rt.soporteRemoto != null) return
    if (Rt.cfg == null) return
    if (!Nube.conSesion) return
    // The empty dismiss handler keeps the dialog open on outside taps or back; only the two
    // buttons close it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = { Rt.resolverSoporte(true) }) {
                Text("Permitir", color = Pz.gold)
            }
        },
        dismissButton = {
            TextButton(onClick = { Rt.resolverSoporte(false) }) {
                Text("Ahora no", color = Pz.textDim)
            }
        },
        title = { Text("Permitir soporte remoto") },
        text = {
            Text(
                "¿Autorizas soporte remoto para este router?\n\n" +
                    "La decisión afecta solo a este router. El cliente no aparece en tu " +
                    "CRM hasta que el equipo de Pinzona gestione tu aprobación.",
                color = Pz.text,
            )
        },
        shape = RoundedCornerShape(8.dp),
        containerColor = Pz.fondo,
    )
}

/** Un aviso con su X: cerrado, el de esta [clave] no vuelve a salir (queda anotado en prefs). */
@Composable
private fun Desvanecible(clave: String, contenido: @Composable () -> Unit) {
    val prefs = Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)
    var cerrado by remember(clave) { mutableStateOf(prefs.getBoolean("cerrado_$clave", false)) }
    if (cerrado) return
    Row(verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) { contenido() }
        IconBtn(Icons.Filled.Close, "Cerrar") {
            prefs.edit().putBoolean("cerrado_$clave", true).apply()
            cerrado = true
        }
    }
}

@Composable
private fun Franja(texto: String, color: Color) {
    // Bottom padding comes before the clip, so it adds space between stacked notices without
    // tinting it; the inner padding comes after the background.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.13f)).padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description keeps screen readers from announcing the icon separately from
        // the text.
        Icon(Icons.Default.Info, null, tint = color)
        Spacer(Modifier.width(10.dp))
        Text(texto, color = Pz.text, fontSize = 13.sp)
    }
}
