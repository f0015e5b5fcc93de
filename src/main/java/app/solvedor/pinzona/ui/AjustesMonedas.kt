package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Tasas
import kotlinx.coroutines.launch

/** Una de las tres tasas de Bs (BCV, Binance, la tuya): su valor, la fecha y de dónde salió, y si es la que se usa. */
@Composable
internal fun TasaVista(f: Tasas.Fuente, v: Double, fecha: String, origen: String) {
    // The source in use gets a check mark and green.
    val usa = Tasas.fuente == f
    Text(f.titulo + if (usa) " ✓" else "", color = if (usa) Pz.green else Pz.text2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    // Zero or an unset value shows "—" instead of a number.
    Text(if (v > 0) "${Fmt.num(v)} Bs" else "—", color = Pz.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // Blank date or origin lines are left out.
    listOf(fecha, origen).filter { it.isNotBlank() }.forEach { Text(it, color = Pz.text3, fontSize = 11.sp) }
}

/** Guarda la tasa por 1 $ de [d] (también la de la moneda libre). */
internal fun guardarTasa(d: Divisa, v: Double) = Dinero.configurar(
    Dinero.principal, Dinero.segunda, tasaVes = if (d == Divisa.VES) v else 0.0, tasaCop = if (d == Divisa.COP) v else 0.0,
    tasaMxn = if (d == Divisa.MXN) v else 0.0, tasaOtra = if (d == Divisa.OTRA) v else 0.0,
)

/** La moneda libre ("Otra"): nombre, símbolo, código y decimales. */
@Composable
internal fun OtraMoneda(notificar: (Pair<String, Tipo>) -> Unit) {
    // Starting values are read once from Dinero; later changes there don't refill these fields.
    val nombre = remember { mutableStateOf(Dinero.otraNombre) }
    val simbolo = remember { mutableStateOf(Dinero.otraSimbolo) }
    val codigo = remember { mutableStateOf(Dinero.otraCodigo) }
    val decimales = remember { mutableStateOf(Dinero.otraDecimales) }
    Text("Tu moneda", color = Pz.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Campo("Nombre (ej. Euros)", nombre.value, Modifier.width(200.dp)) { nombre.value = it }
        Spacer(Modifier.width(8.dp))
        Campo("Símbolo", simbolo.value, Modifier.width(100.dp)) { simbolo.value = it }
        Spacer(Modifier.width(8.dp))
        Campo("Código", codigo.value, Modifier.width(100.dp)) { codigo.value = it }
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
        Text("Decimales:", color = Pz.text2, modifier = Modifier.padding(end = 8.dp))
        // Only 0 to 3 decimals can be chosen.
        Opciones(listOf(0, 1, 2, 3), decimales.value, { "$it" }) { decimales.value = it }
        Spacer(Modifier.width(12.dp))
        Boton("Guardar mi moneda") {
            // A name or a code is enough; the symbol may stay blank.
            if (nombre.value.isBlank() && codigo.value.isBlank()) notificar("Escribe el nombre o el código de tu moneda." to Tipo.MAL)
            else {
                Dinero.configurarOtra(nombre.value, simbolo.value, codigo.value, decimales.value)
                notificar("Guardada: ${Divisa.OTRA.nombre}. Escógela arriba y pon su tasa." to Tipo.OK)
            }
        }
    }
}

/** La tasa por 1 $ de COP, MXN o la moneda libre: escribirla y guardarla (y leerla sola donde hay tasa automática). */
@Composable
internal fun TasaPesos(d: Divisa, notificar: (Pair<String, Tipo>) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on d, so switching currency reloads the field. A zero or unset rate leaves it empty.
    val t = remember(d) { mutableStateOf(Dinero.tasaDe(d).takeIf { it > 0 }?.let { Dinero.textoTasa(it, d) } ?: "") }
    val leyendo = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
        Campo("${d.nombre}: ${d.codigo} por 1 $", t.value, Modifier.width(260.dp), numero = true) { t.value = it }
        Spacer(Modifier.width(12.dp))
        Boton2("Guardar") {
            // Uses Dinero's own parsing; null or a non-positive result is rejected below.
            val v = Dinero.leerTasa(t.value)
            if (v == null || v <= 0) notificar("Escribe la tasa de ${d.nombre}, por ejemplo ${Dinero.textoTasa(4000.0, d)}." to Tipo.MAL)
            else { guardarTasa(d, v); notificar("Tasa guardada: ${Dinero.textoTasa(v, d)} ${d.codigo} por dólar." to Tipo.OK) }
        }
        // "Leer" only appears for currencies that have an automatic rate.
        if (Dinero.tieneAuto(d)) {
            Spacer(Modifier.width(8.dp))
            // The spinner takes the button's place while reading, so a second read can't start
            // from here.
            if (leyendo.value) Cargando() else Boton2("Leer") { leyendo.value = true; scope.launch { cargarTasaPesos(d, notificar, leyendo, t) } }
        }
    }
}
