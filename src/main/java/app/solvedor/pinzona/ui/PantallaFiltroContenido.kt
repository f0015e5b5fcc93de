/*
 * Renders the content-filter controls inside a column: a field and button to block one site, an
 * optional hour range, one toggle per ready-made category, and a row for each loose blocked entry.
 * All form and status state lives in MutableState holders passed in from outside, so the host
 * screen keeps it across recompositions. Every router change goes through scope.hacer, which gets
 * the busy flag, message, state and minutes holders plus a lambda calling the matching Filtro
 * operation. The block button, category toggles and unblock buttons read trabajando to disable
 * themselves while a call runs.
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
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Filtro

import kotlinx.coroutines.CoroutineScope

/**
 * The toggles and lists are drawn from the estado snapshot given here, not from estadoState, which
 * is only handed on to hacer.
 */
class PantallaFiltroContenido(
    private val estado: Filtro.Estado,
    private val scope: CoroutineScope,
    private val sitio: MutableState<String>,
    private val trabajando: MutableState<Boolean>,
    private val conHorario: MutableState<Boolean>,
    private val desde: MutableState<String>,
    private val hasta: MutableState<String>,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val estadoState: MutableState<Filtro.Estado?>,
    private val minutos: MutableState<String>
) {
    @Composable
    operator fun invoke(it: ColumnScope) {
        Text(
            "Pega el link o el nombre (ej. facebook.com). El router bloquea sus IP (las averigua y actualiza solo), su nombre seguro " +
                "(https) y su DNS.",
            color = Pz.text2,
            fontSize = 13.sp
        )
        Row(
            Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Campo("Página a bloquear", sitio.value, Modifier.weight(1f)) { sitio.value = it }
            Spacer(Modifier.width(8.dp))
            // Enabled only when the field holds non-blank text and no call is running.
            Boton("Bloquear", Icons.Filled.Block, enabled = sitio.value.isNotBlank() && !trabajando.value) {
                val d = Filtro.dominio(sitio.value)
                val horario = if (conHorario.value) {
                    // Empty or non-numeric hours fall back to 8 and 18. For example, desde "" and
                    // hasta "22" give "8h-22h,mon,tue,wed,thu,fri,sat,sun", which always covers
                    // all seven days.
                    val a = desde.value.toIntOrNull() ?: 8
                    val b = hasta.value.toIntOrNull() ?: 18
                    "${a}h-${b}h,mon,tue,wed,thu,fri,sat,sun"
                } else null
                // The field is cleared only after d has been computed from it, so the domain
                // survives for the message and the call.
                sitio.value = ""
                // The message names the hours sent: an empty field reads as its fallback, 8 or 18.
                val sufijo = if (horario != null) " de ${desde.value.ifEmpty { "8" }} a ${hasta.value.ifEmpty { "18" }}" else " siempre"
                // With the range off the message reads "<d> bloqueada siempre."; the lambda blocks
                // d with a null horario.
                scope.hacer(trabajando, msj, estadoState, minutos, "$d bloqueada$sufijo.") {
                    Filtro.bloquear(it, d, horario)
                }
            }
        }
        Interruptor(
            "Solo en un horario",
            "Fuera de ese horario la página funciona normal.",
            conHorario.value
        ) { conHorario.value = it }
        if (conHorario.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Campo(
                    "Desde (hora 0-23)", desde.value, Modifier.width(160.dp),
                    numero = true
                ) { desde.value = it.filter(Char::isDigit).take(2) }
                Campo(
                    "Hasta (hora 0-23)", hasta.value, Modifier.width(160.dp),
                    numero = true
                ) { hasta.value = it.filter(Char::isDigit).take(2) }
            }
        }
        // Las categorías listas, cada una prendida si alguna de sus páginas está bloqueada en el router.
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Pz.borde)
        for ((id, c) in Filtro.categorias) {
            val (nombre, paginas) = c
            // A category shows as on when any of its pages is in estado.bloqueados. Switching it
            // on blocks the whole category by id, and switching it off removes it by id.
            Interruptor(nombre, "${paginas.size} páginas", paginas.any { it in estado.bloqueados }, !trabajando.value) { on ->
                scope.hacer(trabajando, msj, estadoState, minutos, "$nombre: ${if (on) "bloqueada" else "desbloqueada"}.") {
                    if (on) Filtro.bloquearCategoria(it, id) else Filtro.quitarCategoria(it, id)
                }
            }
        }
        // Loose entries are blocked names that appear in no category's page list. Only these get
        // an individual row below.
        val sueltas = estado.bloqueados.filter { b -> Filtro.categorias.values.none { b in it.second } }
        // The divider appears only when at least one loose entry exists.
        if (sueltas.isNotEmpty()) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Pz.borde)
        for (b in sueltas) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Block, null, tint = Pz.red, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // The entry's stored horario is appended when estado.horarios has one for it;
                // otherwise the name shows alone.
                val horario = estado.horarios[b]?.let { "  · horario $it" } ?: ""
                Text("$b$horario", color = Pz.text, modifier = Modifier.weight(1f))
                // Unblocks this single entry through Filtro.quitar and is disabled while another
                // call runs.
                TextButton({ scope.hacer(trabajando, msj, estadoState, minutos, "$b desbloqueada.") { Filtro.quitar(it, b) } }, enabled = !trabajando.value) { Text("Desbloquear") }
            }
        }
    }
}
