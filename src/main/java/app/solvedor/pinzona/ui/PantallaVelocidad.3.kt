package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Velocidad

@Composable
private fun Chip(t: String, c: Color) {
    Text(
        t,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(c.copy(alpha = 0.13f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = c,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// --- Campos de MB: numérico con punto o coma, vacío válido ---
private fun numMb(s: String): Double {
    // Accepts a comma as the decimal separator, so "1,5" parses as 1.5; blank or unparseable text
    // gives null here.
    val v = s.replace(',', '.').toDoubleOrNull()
    // Negative input is clamped to 0.0, and null becomes 0.0 as well, so an empty field counts as
    // zero.
    return if (v != null) v.coerceAtLeast(0.0) else 0.0
}

/**
 * Zero or less shows as an empty field, the inverse of numMb treating empty as 0.0.
 */
private fun campoMb(m: Double): String = if (m <= 0.0) "" else Velocidad.fmt(m)
