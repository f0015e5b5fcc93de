package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Nube
import kotlinx.coroutines.launch

/** La tarjeta de la cuenta de Ajustes con su diálogo de salida; al salir, App vuelve a la entrada. */
@Composable
fun CuentaAjustes() {
    val salir = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Tarjeta(Modifier.fillMaxWidth()) { CuentaTarjeta(salir) }
    // The dialog closes before the sign-out starts. The sign-out runs in this card's remembered
    // scope, so it is cancelled if the card leaves the composition first.
    if (salir.value) Confirmar(
        "¿Salir de la cuenta?", "Para volver a usar PinZona entras otra vez con tu correo y clave.", "Salir",
        onConfirmar = { salir.value = false; scope.launch { salirNube() } }, onCancelar = { salir.value = false },
    )
}

/** La insignia del plan: el ícono y los colores de [NivelPlan.actual] con el nombre del plan. */
@Composable
fun ChipPlan(onClick: () -> Unit) {
    val n = NivelPlan.actual()
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Brush.linearGradient(n.colores)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(n.icono, null, Modifier.size(16.dp), tint = Color(0xFF1B1B1B))
        Spacer(Modifier.width(6.dp))
        // With no account or no estado the chip still shows the plan's icon and colours, but with
        // empty text.
        Text(Nube.cuenta?.estado?.nombrePlan.orEmpty(), color = Color(0xFF1B1B1B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
