package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Velocidad

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

/** Lista de equipos ya filtrada, con las acciones de editar y de quitar el límite de cada uno. */
@Composable
internal fun ColumnScope.ListaEquipos(
    lista: List<Velocidad.Equipo>,
    estado: Velocidad.Estado,
    scope: CoroutineScope,
    trabajando: MutableState<Boolean>,
    editar: MutableState<Velocidad.Equipo?>,
    msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado?>
) {
    // Mensaje cuando no hay nada en la lista: distinto si no había equipos
    // conectados o si la búsqueda los dejó fuera.
    if (lista.isEmpty()) {
        // An empty estado.equipos means nothing is connected. Otherwise the filter hid every
        // device.
        val s = if (estado.equipos.isEmpty()) "No hay equipos conectados ahora."
                else "Ninguno coincide con la búsqueda."
        Text(s, color = Pz.text2, modifier = Modifier.padding(16.dp))
    }

    // Solo se pintan los primeros 300; para llegar a los demás está la búsqueda.
    lista.take(300).forEachIndexed { i, q ->
        if (i > 0) HorizontalDivider(color = Pz.borde)
        // Finds the group whose cola matches the device's grupo. If none matches, grupo is null
        // and the row is drawn without a group name.
        val grupo = estado.grupos.find { it.cola == q.grupo }?.nombre
        // Rows are disabled while trabajando is set, so only one router action can run at a time.
        // Removing a limit does not restart anything (reiniciar = false).
        FilaEquipo(
            q, grupo, !trabajando.value,
            onEditar = { editar.value = q },
            onQuitar = {
                hacer(scope, trabajando, msj, e, gasta = false) { api ->
                    Velocidad.quitar(api, q.mac)
                    "Listo: ${q.titulo} quedó sin límite."
                }
            }
        )
    }
    // Must use the same 300 as take() above. With 450 devices, the text reads "300 de 450".
    if (lista.size > 300) {
        Text(
            "Se muestran 300 de ${lista.size}. Usa la búsqueda para encontrar los demás.",
            color = Pz.text3, fontSize = 12.sp,
            modifier = Modifier.padding(16.dp)
        )
    }
}
