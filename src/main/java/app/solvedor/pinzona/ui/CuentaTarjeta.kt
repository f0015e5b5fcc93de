/*
 * Draws an expandable account card inside a parent Column, reading the current account from
 * `Nube.cuenta` on each recomposition. Whether it is open is local state that starts closed. The
 * header row toggles it, and when open, extra detail lines and two action buttons appear below.
 * The exit button only sets the `salir` flag that the caller owns, and the caller's dialog does
 * the actual sign-out.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Nube

/**
 * Tarjeta de cuenta DESPLEGABLE: colapsada muestra lo esencial de un vistazo; abierta detalla
 * el correo, el estado del plan y deja pagar / salir. El diálogo de salida lo controla el padre.
 */
@Composable
internal fun ColumnScope.CuentaTarjeta(
    salir: MutableState<Boolean>,
) {
    // The account may be null, and every text below then falls back to an empty string rather than
    // hiding the row.
    val c = Nube.cuenta
    // `remember` keeps the open or closed state across recompositions of this card.
    var abierta by remember { mutableStateOf(false) }

    // Cabecera SIEMPRE visible (botón-fila entero, flecha alineada a la derecha): toque/clic
    // despliega. SOLO si hay plan, el chip del plan AL LADO.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { abierta = !abierta },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chip appears only when the plan level is not `NINGUNO`, and tapping it toggles the
        // card just like tapping the row does.
        if (NivelPlan.actual() != NivelPlan.NINGUNO) {
            ChipPlan(onClick = { abierta = !abierta })
            Spacer(Modifier.width(10.dp))
        }
        // `weight(1f)` takes the leftover width, which pushes the arrow icon to the row's right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(
                c?.nombre ?: "",
                color = Pz.text,
                fontWeight = FontWeight.SemiBold,
            )
            // The collapsed summary keeps only the first 10 characters of `proHasta`, so a
            // 25-character value shows 10, while the open view shows it in full.
            Text(
                c?.estado?.let { e ->
                    e.nombrePlan + (e.proHasta?.let { " · hasta ${it.take(10)}" } ?: "")
                } ?: "",
                color = Pz.text2,
                fontSize = 13.sp,
            )
        }
        // The icon and its accessibility text follow `abierta`, so they always match the current
        // state.
        Icon(
            if (abierta) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = if (abierta) "Cerrar" else "Abrir",
            tint = Pz.text2,
        )
    }

    if (abierta) {
        // `listOfNotNull` drops a missing email or business, and `takeIf` also drops a blank
        // business, so no stray " · " appears; with both absent the line is empty.
        Text(
            listOfNotNull(c?.correo, c?.negocio?.takeIf { it.isNotBlank() })
                .joinToString(" · "),
            modifier = Modifier.padding(top = 8.dp),
            color = Pz.text2,
        )
        Text(
            c?.estado?.let { e ->
                e.nombrePlan +
                    (if (e.lanzamiento) " · lanzamiento: todo abierto" else "") +
                    (e.proHasta?.let { " · hasta $it" } ?: "")
            } ?: "",
            modifier = Modifier.padding(top = 4.dp),
            color = Pz.green,
        )
        Row(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Abre los planes en la web, al mismo nivel que Salir.
            Boton2(
                "Ver planes y pagar",
                Icons.Filled.Star,
                onClick = { Sistema.abrirWeb("https://planes.example/") },
            )
            // This only sets the parent's flag; nothing is signed out here.
            Boton2(
                "Salir de la cuenta",
                Icons.Filled.Logout,
                color = Pz.red,
                onClick = { salir.value = true },
            )
        }
    }
}
