/*
 * Offers as output only the ports that no line uses, plus a DHCP switch and a note, and writes
 * each choice straight back into the shared Bal.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Elige el puerto de salida entre los que no usa ninguna línea. */
@Composable
internal fun ColumnScope.SeleccionSalida(b: Bal) {
    // With ports A, B and C and one line on A, only B and C are offered.
    val libres = b.puertos.map { it.first }
        .filter { p -> b.lineas.none { it.puerto == p } }
    // A null selection is labelled with an empty string.
    Opciones(
        opciones = libres, seleccion = b.salida, etiqueta = { it ?: "" },
        onPick = { b.salida = it },
    )
    Interruptor(
        "Lo que va detrás pide IP solo (DHCP)",
        "Si lo de detrás tiene IP puesta a mano, apágalo: PinZona le dice qué IP poner.",
        checked = b.salidaDhcp, onChange = { b.salidaDhcp = it })
    Text(
        "Si ese puerto ya tiene su red (por ejemplo el puente de fábrica 192.168.88.x), " +
            "se usa esa.",
        color = Pz.text3, fontSize = 12.sp,
    )
}
