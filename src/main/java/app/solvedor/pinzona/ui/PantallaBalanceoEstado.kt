/*
 * Shows the router's model and version line, adds a catalogue description when Balanceo knows the
 * model, and warns when the version is not RouterOS 7.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Balanceo

/** Identificación del aparato y, si no es RouterOS 7, un aviso. */
@Composable
internal fun ColumnScope.PantallaBalanceoEstado(b: Bal) {
    Text(b.modelo + " · RouterOS " + b.version, color = Pz.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    // The second line appears only when Balanceo.modelo returns an entry for this model; a null
    // result adds nothing.
    Balanceo.modelo(b.modelo)?.let {
        Text(it.nombre + " · " + it.puertos + " · " + it.uso, color = Pz.text2, fontSize = 13.sp)
    }
    // This is a plain prefix check, so "7.12" passes and shows no warning, while "6.49" shows it.
    if (!b.version.startsWith("7")) Aviso(
        "El balanceo necesita RouterOS 7 y este router tiene " + b.version +
            ". Actualízalo primero (Herramientas → RouterOS y firmware). PinZona no toca nada.",
        Tipo.MAL, Modifier.padding(top = 6.dp),
    )
}
