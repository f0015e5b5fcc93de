/*
 * Renders the settings section for pages a client can open without buying a ficha, and for how
 * long that free access lasts. Typed text, minutes, wait hours, the busy flag and the status
 * message live in MutableState holders passed in from outside, while the current list and mode are
 * read from the estado snapshot. Each action runs through scope.hacer with the same holders plus a
 * Filtro call, and every button or chip is disabled while trabajando is true.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Filtro
import kotlinx.coroutines.CoroutineScope

/**
 * The text holders are owned by the caller, so their values survive recomposition of this class
 * and can be shared with the rest of the screen.
 */
internal class PantallaFiltroLibres(
    private val estado: Filtro.Estado,
    private val scope: CoroutineScope,
    private val libre: MutableState<String>,
    private val trabajando: MutableState<Boolean>,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val estadoState: MutableState<Filtro.Estado?>,
    private val minutos: MutableState<String>,
    private val espera: MutableState<Int>,
) {
    @Composable
    operator fun invoke(c: ColumnScope) { c.apply {
        Text("El cliente entra a estas páginas sin comprar ficha. Ej.: el banco, para que " +
             "haga la transferencia y te pague.",
            color = Pz.text2, fontSize = 13.sp)

        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Campo("Página libre", libre.value, Modifier.weight(1f)) { libre.value = it }
            Spacer(Modifier.width(8.dp))
            Boton("Dejar libre", Icons.Filled.LockOpen, enabled = libre.value.isNotBlank() && !trabajando.value) {
                // The domain is normalised once into d, so the message and the permitir call use
                // the same value. The field is cleared at once, before the action has finished.
                val d = Filtro.dominio(libre.value); libre.value = ""; scope.hacer(trabajando, msj, estadoState, minutos, "$d libre sin ficha.") { Filtro.permitir(it, d) }
            }
        }
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first four entries of this list become chips. A chip is disabled when its
            // exact string is already in estado.libres.
            for (b in listOf("bancodevenezuela.com", "bancamiga.com", "banesco.com", "mercantilbanco.com", "pagomovil.bdv").take(4)) {
                AssistChip(onClick = { scope.hacer(trabajando, msj, estadoState, minutos, "$b libre sin ficha.") { Filtro.permitir(it, b) } },
                    label = { Text(b) }, enabled = b !in estado.libres && !trabajando.value)
            }
        }
        // Each free page in the snapshot gets one row, and its Quitar button calls noPermitir with
        // that same string.
        for (l in estado.libres) Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.LockOpen, null, Modifier.size(18.dp), tint = Pz.green); Spacer(Modifier.width(8.dp))
            Text(l, Modifier.weight(1f), color = Pz.text)
            TextButton(onClick = { scope.hacer(trabajando, msj, estadoState, minutos, "$l ya no está libre.") { Filtro.noPermitir(it, l) } },
                enabled = !trabajando.value) { Text("Quitar") }
        }

        HorizontalDivider(Modifier.padding(vertical = 10.dp), color = Pz.borde)
        Text("¿Cuánto tiempo?", color = Pz.text, fontWeight = FontWeight.SemiBold)
        // The description follows estado.pruebaSoloLibres, showing the saved minutes and wait when
        // timed mode is on.
        Text(if (estado.pruebaSoloLibres)
                "Por tiempo: cada cliente tiene ${estado.pruebaMinutos} para las páginas libres y luego espera ${estado.pruebaEspera}. " +
                    "(El botón de prueba del portal da solo eso.)"
            else "Ilimitado: las páginas libres se abren siempre, sin ficha.",
            color = Pz.text2, fontSize = 13.sp)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field keeps digits only, up to three. For example, typing "1a50x0" becomes
            // "1500" after filtering and then "150" after take(3).
            Campo("Minutos por cliente", minutos.value, Modifier.width(170.dp), numero = true) { minutos.value = it.filter { d -> d.isDigit() }.take(3) }
            // The wait can only be 12 or 24 hours, and the chosen value is kept in espera.
            app.solvedor.pinzona.ui.Opciones(listOf(12, 24), espera.value, { "Luego espera $it h" }) { espera.value = it }
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Boton(if (estado.pruebaSoloLibres) "Guardar tiempo" else "Activar por tiempo", Icons.Filled.Timer, enabled = !trabajando.value) {
                // Empty or non-numeric input falls back to 5. The result is then clamped to
                // 1..120, so "150" becomes 120 and "0" becomes 1, and the confirmation message
                // shows the clamped number.
                val m = (minutos.value.toIntOrNull() ?: 5).coerceIn(1, 120)
                scope.hacer(trabajando, msj, estadoState, minutos, "Listo: $m minutos para las páginas libres y luego espera ${espera.value} horas.") {
                    Filtro.pruebaSoloLibres(it, true, m, espera.value)
                }
            }
            // This button appears only in timed mode. It turns that mode off by passing false
            // without minutes or wait.
            if (estado.pruebaSoloLibres) Boton2("Dejar ilimitado", Icons.Filled.AllInclusive, enabled = !trabajando.value) {
                scope.hacer(trabajando, msj, estadoState, minutos, "Páginas libres sin límite de tiempo.") { Filtro.pruebaSoloLibres(it, false) }
            }
        }
    } }
}
