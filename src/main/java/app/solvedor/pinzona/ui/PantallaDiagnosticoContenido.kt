/*
 * Draws each diagnostic check as a row with an icon and colour for its level, its title and
 * detail, and any recorded fix result. Two shared states link the rows: arreglos maps a check id
 * to a success flag and message, and arreglando holds the id of the check being fixed. Pressing a
 * fix button sets arreglando, then launches the fix in the given scope, handing it both states.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Diagnostico
import app.solvedor.pinzona.data.Diagnostico.Nivel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both MutableState parameters are read during composition, so changing either one redraws every
 * row.
 */
@Composable
fun ColumnScope.Contenido(
    chequeos: List<Diagnostico.Chequeo>,
    arreglos: MutableState<Map<String, Pair<Boolean, String>>>,
    scope: kotlinx.coroutines.CoroutineScope,
    arreglando: MutableState<String?>
) {
    // Checks are ordered worst first: MAL, AVISO, BIEN, INFO (ComparadorNivel).
    chequeos.sortedWith(ComparadorNivel()).forEachIndexed { i, c ->
            if (i > 0) HorizontalDivider(color = Pz.borde)
            Row(
                Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The check's level picks an icon and tint pair; for example, AVISO gives the
                // warning icon in gold.
                val (icono, tinte) = when (c.nivel) {
                    Nivel.MAL -> Icons.Filled.ErrorOutline to Pz.red
                    Nivel.AVISO -> Icons.Filled.Warning to Pz.gold
                    Nivel.INFO -> Icons.Filled.Info to Pz.blue
                    Nivel.BIEN -> Icons.Filled.CheckCircle to Pz.green
                }
                // With a null content description, the level reaches the user only through icon
                // shape and colour.
                Icon(icono, null, tint = tinte)
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives the text column all leftover width, so the fix button stays at
                // the row's end.
                Column(Modifier.weight(1f)) {
                    Text(c.titulo, color = Pz.text, fontWeight = FontWeight.SemiBold)
                    Text(c.detalle, color = Pz.text2, fontSize = 13.sp)
                    // A message appears only once an entry exists for this id, in green on success
                    // and red otherwise.
                    arreglos.value[c.id]?.let { (ok, msg) ->
                        Text(msg, color = if (ok) Pz.green else Pz.red,
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The fix button disappears once the fix has succeeded
                c.arreglo?.let { (etiqueta, _) ->
                    if (arreglos.value[c.id]?.first != true) {
                        // While this row's fix is running, a loading label takes the place of its
                        // button.
                        if (arreglando.value == c.id) {
                            Cargando("Arreglando…")
                        } else {
                            // Buttons are enabled only while no fix is running, so no more than
                            // one fix can start at a time.
                            Boton(etiqueta, Icons.Filled.Build, enabled = arreglando.value == null) {
                                // The id is set before the coroutine starts, which disables every
                                // other button on the next recomposition.
                                arreglando.value = c.id
                                scope.launch { ArreglarChequeo(c, arreglos, arreglando)() }
                            }
                        }
                    }
                }
            }
        }
}
