/*
 * Supplies the trailing actions of the fiber screen's title row. While the shared trabajando flag
 * is false, it shows a refresh button that passes the scope, message and state holders to leer.
 * While the flag is true, it shows a loading indicator instead.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Fibra

import kotlinx.coroutines.CoroutineScope

/** @brief Acciones del título de fibra: indicador de carga o botón de actualizar. */
internal class PantallaFibraTitulo(
    private val scope: CoroutineScope,
    private val trabajando: MutableState<Boolean>,
    private val msj: MutableState<Pair<String, Tipo>?>,
    private val e: MutableState<Fibra.Estado?>,
) {
    @Composable operator fun invoke(titulo: RowScope) {
        // Reading the flag from MutableState means that any change to it recomposes this and swaps
        // the button and the indicator.
        if (!trabajando.value) {
            Boton2(
                "Actualizar",
                Icons.Filled.Refresh,
                onClick = { leer(scope, msj, e) }
            )
        } else Cargando("Aplicando…")
    }
}
