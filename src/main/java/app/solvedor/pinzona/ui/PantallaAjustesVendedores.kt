/*
 * Draws the seller settings inside the caller's column. A picker over Vendedores.lista is bound to
 * Rt.vendedor, a note names the current seller, and a field with a button adds a new seller. The
 * typed name and the status message are MutableState values owned by the caller and passed in, so
 * the caller holds them and can show the message outside this block.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Vendedores

@Composable
internal fun ColumnScope.PantallaAjustesVendedores(
    nuevoVendedor: MutableState<String>,
    msj: MutableState<Pair<String, Tipo>?>
) {
    // Quién vende: lo que se crea queda anotado a su nombre.
    Opciones(Vendedores.lista, Rt.vendedor, { it }) { Vendedores.elegir(it) }
    // The text uses Rt.vendedor, the same value the picker above takes as its current selection.
    Text(
        "Lo que se crea queda anotado a nombre de ${Rt.vendedor} " +
            "(sale en Ventas → Por vendedor).",
        color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(top = 8.dp)
    ) {
        Campo("Agregar vendedor", nuevoVendedor.value,
            modifier = Modifier.width(260.dp)) { nuevoVendedor.value = it }
        Spacer(Modifier.width(8.dp))
        Boton2("Agregar", Icons.Filled.PersonAdd) {
            // Vendedores.agregar gives null on success and an error string otherwise. The error is
            // shown as a MAL message and the typed name stays for correction; on success the field
            // is cleared and OK is shown.
            val e = Vendedores.agregar(nuevoVendedor.value)
            if (e != null) msj.value = e to Tipo.MAL
            else { nuevoVendedor.value = ""; msj.value = "Agregado." to Tipo.OK }
        }
    }
}
