package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.Seguridad

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Blindaje: la revisión de la puerta del router hacia internet, cada hallazgo con su arreglo, y
// deshacer lo que hizo PinZona.
@Composable
fun PantallaBlindaje() {
    val scope = rememberCoroutineScope()
    val h = remember { mutableStateOf<List<Seguridad.Hallazgo>?>(null) }
    val cargando = remember { mutableStateOf(false) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }

    // Keyed on the router id, so the review reruns when another router is chosen; nothing runs
    // without one.
    LaunchedEffect(Rt.cfg?.id) { if (Rt.cfg != null) revisar(scope, cargando, h, msj) }

    Pagina {
        Titulo("Blindaje", "Revisa que nadie de internet pueda entrar a tu router.") {
            with(PantallaBlindajeBotonRevisar(scope, cargando, h, msj)) { invoke() }
        }
        // Without a router, the rest of the page is not drawn.
        if (NecesitaRouter()) return@Pagina
        Aviso("Solo se cierra la puerta del router hacia internet. Nunca se toca lo que usan tus clientes del WiFi, y todo se puede deshacer.", Tipo.INFO)
        msj.value?.let { (m, t) -> Aviso(m, t, Modifier.padding(top = 10.dp)) }
        Spacer(Modifier.height(12.dp))
        // Nothing more is drawn until the first review returns a list.
        val lista = h.value ?: return@Pagina
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) { HallazgosFila(lista, scope, cargando, msj, h) }
        if (Rt.hayDeshacer())
            // Disabled while a review or fix is running.
            Boton2("Deshacer todo lo que hizo PinZona", Icons.Filled.Undo, Modifier.padding(top = 12.dp), Pz.red, !cargando.value) {
                hacer(scope, cargando, msj, h, "Se deshizo el blindaje.") { DeshacerSeguridadAccion()() }
            }
    }
}

/** Revisa la seguridad del router y deja los hallazgos, o el error en [msj]. */
internal fun revisar(
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    h: MutableState<List<Seguridad.Hallazgo>?>,
    msj: MutableState<Pair<String, Tipo>?>,
) {
    // Set before launching so the buttons are disabled at once.
    cargando.value = true
    scope.launch {
        // On failure h keeps its previous list and only the error is shown.
        try { h.value = Rt.revisarSeguridad() } catch (x: Exception) { msj.value = Rt.mensaje(x) to Tipo.MAL }
        cargando.value = false
    }
}

/** Corre un arreglo (o deshacer), muestra [ok] y revisa otra vez; si falla, queda la lista vieja. */
internal fun hacer(
    scope: CoroutineScope,
    cargando: MutableState<Boolean>,
    msj: MutableState<Pair<String, Tipo>?>,
    h: MutableState<List<Seguridad.Hallazgo>?>,
    ok: String,
    f: suspend () -> Unit,
) {
    // Clears the previous message so a stale one isn't shown during the run.
    cargando.value = true; msj.value = null
    scope.launch {
        // If the fix succeeds but the re-review throws, the OK message is replaced by the error
        // even though the change was made.
        try { f(); msj.value = ok to Tipo.OK; h.value = Rt.revisarSeguridad() } catch (x: Exception) {
            msj.value = Rt.mensaje(x) to Tipo.MAL
        }
        cargando.value = false
    }
}
