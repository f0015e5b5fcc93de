/*
 * Draws the inside of a Google button: an 18 dp icon, a 10 dp gap, then a label whose wording
 * follows the shared mode.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Reading modo.value inside invoke makes the label recompose whenever the mode changes.
 */
internal class GoogleButtonContent(val modo: MutableState<Modo>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // With no content description, accessibility services skip the icon and use the label.
        Image(
            painter = painterResource("google.svg"),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(10.dp))
        // Only REGISTRO gets the account-creation text; any other mode shows the sign-in text.
        Text(
            if (modo.value == Modo.REGISTRO) "Crear cuenta con Google" else "Entrar con Google",
            color = Color(0xFF1F1F1F),
            fontWeight = FontWeight.SemiBold
        )
    }
}
