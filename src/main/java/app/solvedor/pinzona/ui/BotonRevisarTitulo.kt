package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Diagnostico

import kotlinx.coroutines.CoroutineScope

/** Botón "Revisar todo" del título (o el indicador de avance mientras revisa). */
internal class BotonRevisarTitulo(
    private val scope: CoroutineScope,
    private val avance: MutableState<String?>,
    private val problema: MutableState<Diagnostico.Problema?>,
    private val res: MutableState<List<Diagnostico.Chequeo>?>,
    private val arreglos: MutableState<Map<String, Pair<Boolean, String>>>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Copied to a local so the null check smart-casts; reading the state here makes the row
        // recompose whenever avance changes.
        val avanceActual = avance.value
        if (avanceActual != null) {
            Cargando(avanceActual)
            // Returns early so the button never appears while progress text is present.
            return
        }
        Boton("Revisar todo", Icons.Filled.HealthAndSafety) {
            revisar(scope, problema, res, arreglos, avance)
        }
    }
}
