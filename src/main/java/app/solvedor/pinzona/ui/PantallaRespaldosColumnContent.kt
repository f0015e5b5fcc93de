/*
 * Renders the list of backup files as rows inside a Column. A null list shows a loading
 * placeholder, an empty list shows a message, and otherwise each file gets one row. The restore
 * button does not restore anything itself: it only writes the file's full name into the caller's
 * restaurar state, leaving any action to whoever reads it.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Respaldos

@Composable
internal fun ColumnScope.PantallaRespaldosColumnContent(
    lista: List<Respaldos.Archivo>?,
    trabajando: Boolean,
    restaurar: MutableState<String>
) {
    when {
        lista == null -> Box(Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) { Cargando() }
        lista.isEmpty() -> Text(
            "Todavía no hay respaldos de PinZona en este router.",
            modifier = Modifier.padding(16.dp), color = Pz.text2
        )
        else -> lista.forEachIndexed { i, f ->
            if (i > 0) HorizontalDivider(color = Pz.borde)
            // Dividers are drawn only before rows after the first, so n files get n−1 separators.
            Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A name ending in .backup gets the inventory icon, while any other name, such as
                // a.rsc, gets the document icon.
                Icon(
                    if (f.nombre.endsWith(".backup")) Icons.Filled.Inventory2 else Icons.Filled.Description,
                    null, tint = Pz.text2
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) lets the text column take the remaining width, which keeps the
                // optional button at the row's end.
                Column(Modifier.weight(1f)) {
                    // Only the part after the last slash is shown, so flash/pz.backup displays as
                    // pz.backup, and a name with no slash shows whole.
                    Text(f.nombre.substringAfterLast('/'), color = Pz.text, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${f.fecha} · ${f.tamano} bytes",
                        color = Pz.text3, fontSize = 12.sp
                    )
                }
                // Only .backup files can be restored
                if (f.nombre.endsWith(".backup"))
                    // The full name, path included, goes into restaurar, not the shortened display
                    // text, and the button stays disabled while trabajando is true.
                    Boton2(
                        "Restaurar", Icons.Filled.Restore, color = Pz.red,
                        enabled = !trabajando
                    ) { restaurar.value = f.nombre }
            }
        }
    }
}
