/*
 * Draws the balancing line-count picker, offering 2 to 4 lines, and, when Starlink lines are
 * present, a bypass switch plus a warning while bypass is off.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Balanceo

class PantallaBalanceoLineas(private val b: Bal) {

    @androidx.compose.runtime.Composable
    fun ColumnScope.Contenido() {
        // Picking a count stores it in b.cuantas before ajustarLineas runs, so the line list is
        // resized to the new count.
        Opciones(listOf(2, 3, 4), b.cuantas, { it.toString() }) { b.cuantas = it; b.ajustarLineas() }
        // True whenever any line is of type STARLINK, for example one Starlink among three lines.
        if (b.lineas.count { it.tipo == Balanceo.Tipo.STARLINK } >= 2 ||
            b.lineas.any { it.tipo == Balanceo.Tipo.STARLINK }) {
            Interruptor(
                "Los Starlink están en modo bypass (sin el router de Starlink)",
                "Recomendado: así cada Starlink da 100.64.0.1 y PinZona los amarra a su puerto.",
                b.bypass, onChange = { b.bypass = it })
            if (!b.bypass)
                Aviso("Sin bypass todos los Starlink dan la misma red 192.168.1.x: funciona, pero es menos estable. " +
                        "En la app de Starlink: Ajustes → Router → «Modo bypass» (el router de Starlink deja de dar " +
                        "WiFi; el cable va del puerto del Starlink al MikroTik).", Tipo.AVISO, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
