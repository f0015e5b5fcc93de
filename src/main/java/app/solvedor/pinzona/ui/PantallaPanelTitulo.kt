/*
 * Builds the panel header row. While leyendo is true, a loading indicator takes the place of the
 * refresh button. The refresh button's click hands the shared coroutine scope and both states to
 * leer. The add-router button is always present and sets Nav.actual to the routers screen.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Panel

import kotlinx.coroutines.CoroutineScope

@Composable
fun RowScope.PantallaPanelTitulo(
    scope: CoroutineScope,
    leyendo: MutableState<Boolean>,
    lista: MutableState<List<Panel.Resumen>>,
) {
    if (leyendo.value) {
        Cargando("Leyendo routers…")
    } else {
        // Passing the MutableState holders rather than their values lets leer update state that
        // the caller owns.
        Boton2(
            texto = "Actualizar",
            icono = Icons.Filled.Refresh,
            onClick = { leer(
                    scope,
                    leyendo,
                    lista,
                ) }, 
        )
    }
    Spacer(Modifier.width(10.dp))
    Boton(
        texto = "Agregar router",
        icono = Icons.Filled.Add,
        onClick = { Nav.actual = Pantalla.Routers }, 
    )
}
