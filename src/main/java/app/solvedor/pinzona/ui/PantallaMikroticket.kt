package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.Mikroticket
import app.solvedor.pinzona.mikrotik.ZonaHoraria
import kotlinx.coroutines.launch

/** Pasarme a PinZona: revisa el router con el admin, guarda un respaldo, pasa planes y fichas de
 *  MikroTicket o Mikhmon a PinZona y, si algo no gusta, lo deja como estaba. */
@Composable
fun PantallaMikroticket() = Pagina {
    Titulo("Pasarme a PinZona", "Pasa planes y fichas de MikroTicket o Mikhmon a PinZona sin perder lo vendido.")
    if (NecesitaRouter()) return@Pagina
    val scope = rememberCoroutineScope()
    // Starts from the router's saved admin user, or "admin" when that is blank or no router is
    // chosen.
    val admin = remember { mutableStateOf(Rt.cfg?.admin?.ifBlank { null } ?: "admin") }
    val clave = remember { mutableStateOf("") }
    val revision = remember { mutableStateOf<Mikroticket.Revision?>(null) }
    val trabajando = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val resultado = remember { mutableStateOf<List<String>?>(null) }
    val borrarUsadas = remember { mutableStateOf(false) }
    val zona = remember { mutableStateOf(ZonaHoraria.sugerida()) }

    // Una revisión nueva borra el error (p. ej. la clave mala) y el resultado de antes.
    LaunchedEffect(revision.value) { if (revision.value != null) { error.value = null; resultado.value = null } }
    Tarjeta(Modifier.fillMaxWidth()) {
        ContenidoRevision(clave, Rt.cfg, scope, admin, revision, trabajando, error)
    }
    error.value?.let { Aviso(it, Tipo.MAL, Modifier.padding(top = 12.dp)) }
    trabajando.value?.let { Cargando(it) }
    resultado.value?.let { pasos ->
        Seccion("Listo")
        Tarjeta(Modifier.fillMaxWidth()) { pasos.forEach { Text("✓ $it", color = Pz.text, fontSize = 13.sp) } }
    }
    // Everything below needs a finished revision.
    val r = revision.value ?: return@Pagina
    Seccion("Lo que hay en el router")
    if (!r.hayAlgo) Aviso("No se encontró nada de MikroTicket ni de Mikhmon en este router.", Tipo.OK)
    else Tarjeta(Modifier.fillMaxWidth(), padding = 0.dp) {
        Fila("Planes de ${r.sistemas}", r.planes.joinToString(", ") { it.nombre })
        // Total, unused and connected come from the revision. Used is counted here from the ficha
        // list.
        Fila("Fichas", "${r.fichas.size} en total · ${r.sinUsar} sin usar · ${r.fichas.count { it.usada }} usadas · ${r.enUso} conectadas")
        Fila("Scripts y tareas", (r.scripts + r.tareas + r.tareasMh).joinToString(", ").ifBlank { "Ninguno" })
        // Shown only when a MikroTicket hotspot server was found. The note about the user's own
        // server is added only when that one is off.
        r.servidorMt?.let { Fila("Portal", "Hotspot de MikroTicket \"$it\"" + (r.servidorApagado?.let { a -> "; el tuyo \"$a\" está apagado" } ?: "")) }
        // Shown when another system was found, whether outside or in otroSistema.
        if (r.otroAfuera || r.otroSistema.isNotEmpty()) Fila("Otro sistema", "Escribe «used/chk» en ${r.fichasChk} fichas")
    }
    // Ya pasado, no se ofrece otra vez: un segundo respaldo taparía el de antes de pasarse.
    if (r.hayAlgo && resultado.value == null) {
        Seccion("Cómo pasarte")
        Tarjeta(Modifier.fillMaxWidth()) {
            Interruptor("Borrar las fichas usadas", "Las que ya se vencieron y están desactivadas.", borrarUsadas.value) { borrarUsadas.value = it }
            EscogerZona(zona.value) { zona.value = it }
            Boton("Guardar respaldo y pasarme", Icons.Filled.SwapHoriz, Modifier.padding(top = 12.dp), enabled = trabajando.value == null) {
                error.value = null
                // Both buttons are enabled only while trabajando is null. Setting it before
                // launching stops a second tap from starting another run.
                trabajando.value = "Guardando el respaldo…"
                scope.launch { respaldoMikroticket(Rt.cfg, r, borrarUsadas, zona, trabajando, resultado, scope, error, admin, clave) }
            }
        }
    }
    // Offered even without a revision. The backup check inside decides whether anything can be
    // undone.
    Boton2("Dejar como estaba", Icons.Filled.Restore, Modifier.padding(top = 12.dp), enabled = trabajando.value == null) {
        error.value = null
        trabajando.value = "Cargando el respaldo…"
        conAdminMikroticket(Rt.cfg, scope, error, admin, clave, trabajando) {
            // Without a backup, nothing on the router is changed.
            if (!it.hayRespaldo()) throw Exception("No hay respaldo de antes de pasarte en este router.")
            it.dejarComoEstaba()
            // Clearing the revision hides the findings and the migrate section. The revision
            // effect ignores null, so the result below stays on screen.
            revision.value = null
            resultado.value = listOf("El router volvió a como estaba antes de pasarte. Se reinicia: espera 1-2 minutos.")
        }
    }
}
