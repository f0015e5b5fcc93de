package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Tasas

/** Las tasas en una fila. Cuál se usa está marcado para que nadie tenga
 *  que pararse a pensarlo. Al tocarla se abre Ajustes. */
@Composable
fun TasasChiquitas() {
    /** Una tasa: nombre, valor en Bs (o raya si no hay) y marca si es la que se usa. */
    @Composable
    fun Una(nombre: String, v: Double, usa: Boolean) {
        Row(Modifier.padding(end = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$nombre ", color = Pz.text3, fontSize = 12.sp)
            Text(
                if (v > 0) "${Fmt.num(v)} Bs" else "—",
                color = if (usa) Pz.green else Pz.text2,
                fontSize = 12.sp,
                fontWeight = if (usa) FontWeight.SemiBold else FontWeight.Normal
            )
            if (usa) Text(" ✓", color = Pz.green, fontSize = 12.sp)
        }
    }

    // The whole row, not each rate, is the tap target.
    Row(
        Modifier.clickable { Nav.actual = Pantalla.Ajustes },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Exactly one of these flags matches the current source, so the ✓ and green colour land on
        // a single rate; with MANUAL neither BCV nor Binance is marked.
        Una("BCV", Tasas.bcv, Tasas.fuente == Tasas.Fuente.BCV)
        Una("Binance", Tasas.binance, Tasas.fuente == Tasas.Fuente.BINANCE)
        if (Tasas.fuente == Tasas.Fuente.MANUAL)
            // The manual rate comes from Dinero.tasa, not Tasas, and this row appears only under
            // MANUAL, always marked as in use.
            Una("Mi tasa", Dinero.tasa, true)
        // While a read is running the timestamp is replaced by the notice; a blank Tasas.leida
        // shows nothing.
        if (Tasas.leyendo) {
            Text("actualizando…", color = Pz.text3, fontSize = 12.sp)
        } else if (Tasas.leida.isNotBlank()) {
            Text("· ${Tasas.leida}", color = Pz.text3, fontSize = 12.sp)
        }
    }
}
