package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Diagnostico
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.revisar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Corre la revisión (la del problema elegido, o todo) sin trabar la pantalla: [avance] dice por
 *  dónde va y vuelve a null al terminar; los arreglos de la revisión anterior se olvidan. */
internal fun revisar(
    scope: CoroutineScope,
    problema: MutableState<Diagnostico.Problema?>,
    res: MutableState<List<Diagnostico.Chequeo>?>,
    arreglos: MutableState<Map<String, Pair<Boolean, String>>>,
    avance: MutableState<String?>,
) {
    // Set before launching so every problem row turns unclickable at once, and a second revision
    // can't start before this one's coroutine runs.
    avance.value = "Revisando…"
    scope.launch {
        // Null groups mean the full revision. A failure becomes one MAL check, so the results
        // section shows the error instead of staying empty.
        res.value = runCatching { withContext(Dispatchers.IO) { revisar({ avance.value = it }, problema.value?.grupos) } }
            .getOrElse { listOf(Diagnostico.Chequeo("error", "router", "No se pudo revisar", Diagnostico.Nivel.MAL, Rt.mensaje(it))) }
        // Fixes from the previous run are dropped only once the new list is in, so old fix results
        // never sit beside new checks.
        arreglos.value = emptyMap()
        avance.value = null
    }
}

/** Doctor PinZona (PinZona Master): revisa la PC, el router, su internet, el hotspot y el portal, la
 *  hora y el blindaje, del peor al mejor, con el arreglo de cada chequeo. Un problema frecuente
 *  revisa solo sus grupos y da sus consejos. */
@Composable
fun PantallaDiagnostico() {
    val scope = rememberCoroutineScope()
    val avance = remember { mutableStateOf<String?>(null) }
    val problema = remember { mutableStateOf<Diagnostico.Problema?>(null) }
    val res = remember { mutableStateOf<List<Diagnostico.Chequeo>?>(null) }
    val arreglos = remember { mutableStateOf<Map<String, Pair<Boolean, String>>>(emptyMap()) }
    val arreglando = remember { mutableStateOf<String?>(null) }
    Pagina {
        Titulo("Doctor PinZona", "Revisa todo de un toque y arregla lo más común: internet, portal, hora, blindaje.") {
            with(BotonRevisarTitulo(scope, avance, problema, res, arreglos)) { invoke() }
        }
        if (BloqueoMaster("doctor")) return@Pagina
        res.value?.let { l ->
            Seccion(problema.value?.titulo ?: "Revisión completa")
            Tarjeta(Modifier.fillMaxWidth(), 0.dp) { Contenido(l, arreglos, scope, arreglando) }
        }
        Seccion("Problemas frecuentes", "Toca lo que pasa: PinZona revisa solo eso y te dice qué hacer.")
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            Diagnostico.problemas.forEachIndexed { i, p ->
                if (i > 0) Divisor()
                // Comparing with the selected problem decides both the toggle and whether its
                // advice is listed below the row.
                val elegido = problema.value == p
                Fila(p.titulo, sub = p.sintoma, modifier = Modifier.clickable(avance.value == null) {
                    // Tapping the chosen problem again only deselects it. Nothing is re-run, and
                    // the last results stay on screen.
                    problema.value = if (elegido) null else p
                    if (!elegido) revisar(scope, problema, res, arreglos, avance)
                })
                if (elegido) p.consejos.forEach {
                    Text("•  $it", color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(start = 28.dp, end = 16.dp, bottom = 6.dp))
                }
            }
        }
    }
}
