/*
 * Converts an amount typed by the user between dollars and bolívars using one of three exchange
 * rates, and provides a pulsing button that opens the converter in a floating window. Calculadora
 * keeps the input text, the direction, the selected rate index and a copied flag in remembered
 * state. On each recomposition it parses the text, picks the rate by index, and passes both
 * through convertir and formato to build the main result and the row comparing all three rates.
 * BotonCalculadora only holds an open flag and hosts Calculadora inside a DialogWindow while that
 * flag is true.
 */
package app.solvedor.pinzona.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Tasas

/**
 * Calculadora de divisas: escribes un monto, alternas $↔Bs, eliges la tasa
 * (BCV/Binance/Mi tasa) y ves la conversión. Las tasas salen de Tasas/Dinero.
 */
@Composable
fun Calculadora() {
    // The clipboard is read here during composition because the click lambda below runs outside
    // composition, where composition locals can't be read.
    val portapapeles = LocalClipboardManager.current
    // The input starts at "1", so on opening the result shows the value of one unit at the
    // selected rate.
    var texto by remember { mutableStateOf("1") }
    var deDolares by remember { mutableStateOf(true) }            // true = de $, false = de Bs
    // la fuente arranca en la que Tasas tiene elegida
    var fuente by remember { mutableStateOf(when (Tasas.fuente) { Tasas.Fuente.BINANCE -> 1; Tasas.Fuente.MANUAL -> 2; else -> 0 }) }
    // Every edit, swap or rate change sets this back to false, so the "Copiado" label only appears
    // for the value currently on screen.
    var copiado by remember { mutableStateOf(false) }    // feedback del botón copiar

    // 0 = BCV · 1 = Binance · 2 = Mi tasa (Dinero.tasa)
    val tasas = listOf("BCV" to Tasas.bcv, "Binance" to Tasas.binance, "Mi tasa" to Dinero.tasa)
    // Dots are treated as thousands separators and the comma as the decimal mark. For example,
    // "1.234,5" becomes "1234,5", then "1234.5", then 1234.5. The input "1.5" becomes 15. Text
    // that still fails to parse, such as "1,2" followed by ",3", or an empty string, falls back to
    // 0.0.
    val monto = texto.replace(".", "").replace(',', '.').toDoubleOrNull() ?: 0.0
    // fuente indexes tasas. Both its initial value and the options passed to Opciones are in 0..2,
    // matching the three entries.
    val tasa = tasas[fuente].second

    // la calculadora ocupa todo el ancho
    Tarjeta(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Calculadora", Modifier.weight(1f), color = Pz.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Each option label shows the rate name and its formatted value, or a dash when the
            // rate is zero or negative, which is the same case in which convertir returns null.
            // Picking an option also clears the copied flag.
            Opciones(listOf(0, 1, 2), fuente, { i -> "${tasas[i].first} ${tasas[i].second.takeIf { it > 0 }?.let(Fmt::num) ?: "—"}" }, { fuente = it; copiado = false })
        }
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // input (lado origen)
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(Pz.tarjeta2).border(1.dp, Pz.borde2, RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                // Only digits, commas and dots are kept, and the text is cut to 14 characters, so
                // pasted text containing letters or spaces is stripped rather than rejected.
                BasicTextField(
                    value = texto,
                    onValueChange = { v -> texto = v.filter { it.isDigit() || it == ',' || it == '.' }.take(14); copiado = false },
                    singleLine = true, modifier = Modifier.weight(1f),
                    textStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, color = Pz.text),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    cursorBrush = SolidColor(Pz.green)
                )
                // The suffix names the source currency; formato shows the result in the other
                // currency.
                Text(if (deDolares) "$" else "Bs", color = Pz.text2, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            // Swapping only flips the direction and leaves the typed number as is, so 100 $
            // becomes 100 Bs.
            IconButton(onClick = { deDolares = !deDolares; copiado = false }, modifier = Modifier.padding(horizontal = 6.dp)) { Icon(Icons.Filled.SwapHoriz, "invertir", tint = Pz.text2) }
            // resultado (lado destino) — clic para copiar
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(Pz.green.copy(alpha = 0.1f))
                    .border(1.dp, Pz.green.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    .clickable { portapapeles.setText(AnnotatedString(formato(deDolares, convertir(monto, deDolares, tasa)))); copiado = true }
                    .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                // The click handler above builds its string with the same call and arguments, so
                // the copied text matches what is displayed. When the rate is invalid, the copied
                // text is the dash.
                Text(formato(deDolares, convertir(monto, deDolares, tasa)), Modifier.weight(1f), color = Pz.green, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Icon(Icons.Filled.ContentCopy, "Copiar", tint = Pz.green, modifier = Modifier.size(18.dp))
            }
        }
        // las tres tasas, siempre visibles, debajo del input
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            // Every rate is converted with the same amount and direction for comparison, and the
            // entry at the selected index is drawn brighter and bolder.
            tasas.forEachIndexed { i, (n, t) ->
                Text("$n: ${formato(deDolares, convertir(monto, deDolares, t))}",
                    color = if (i == fuente) Pz.text else Pz.text3,
                    fontSize = 13.sp, fontWeight = if (i == fuente) FontWeight.SemiBold else FontWeight.Normal)
            }
            // The weighted spacer pushes the "Copiado" label to the right end of the row.
            Spacer(Modifier.weight(1f))
            if (copiado) Text("Copiado", color = Pz.green, fontSize = 13.sp)
        }
        HorizontalDivider(Modifier.padding(top = 10.dp, bottom = 8.dp), color = Pz.borde)
        // Clicking anywhere in this attribution row opens an external page through
        // Sistema.abrirWeb.
        Row(Modifier.fillMaxWidth().clickable { Sistema.abrirWeb("https://conversor.example") },
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("Con la tecnología de ", color = Pz.text3, fontSize = 12.sp)
            Text("TasaVEN", color = Pz.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text("  ·  ", color = Pz.text3, fontSize = 12.sp)
            Text("conversor.example", color = Pz.green, fontSize = 12.sp, textDecoration = TextDecoration.Underline)
        }
    }
}

/**
 * Botón llamativo de la calculadora (degradado verde con borde pulsante).
 * Al hacer clic abre la calculadora en una ventana flotante.
 */
@Composable
fun BotonCalculadora() {
    var abierta by remember { mutableStateOf(false) }

    // resplandor que "respira" para que se note
    val transicion = rememberInfiniteTransition()
    // brillo moves between 0.35 and 0.9 over 1400 ms in each direction. Reverse mode makes it
    // glide back instead of jumping to the start.
    val brillo by transicion.animateFloat(
        initialValue = 0.35f, targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse)
    )

    // The border box uses matchParentSize, so it takes the size of the row rather than setting it.
    // The row's 3 dp padding leaves room for the 3 dp border. The border alpha is brillo times
    // 0.35, so it ranges from about 0.12 to 0.32.
    Box(contentAlignment = Alignment.Center) {
        // borde verde pulsante detrás para llamar la atención
        Box(Modifier.matchParentSize().padding(0.dp).clip(RoundedCornerShape(20.dp))
            .border(3.dp, Pz.green.copy(alpha = brillo * 0.35f), RoundedCornerShape(20.dp)))
        Row(
            Modifier.padding(3.dp).clip(RoundedCornerShape(18.dp))
                .background(Brush.horizontalGradient(listOf(Pz.green, Pz.green2)))
                .clickable { abierta = true }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Calculate, null, modifier = Modifier.size(20.dp), tint = Pz.sobreGreen)
            Spacer(Modifier.width(8.dp))
            Text("Calculadora", color = Pz.sobreGreen, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    // ventana flotante de la calculadora
    if (abierta) {
        // The window exists only while abierta is true. Closing it sets the flag to false, which
        // removes the window from composition. Each opening composes a new Calculadora, so its
        // typed text and direction start again from their defaults.
        DialogWindow(
            onCloseRequest = { abierta = false },
            title = "Calculadora · PinZona",
            state = rememberDialogState(size = DpSize(820.dp, 370.dp))
        ) {
            Surface(Modifier.fillMaxSize(), color = Pz.fondo) {
                Calculadora()
            }
        }
    }
}

/**
 * A zero or negative rate yields null instead of dividing by zero or producing a negative result.
 * For example, 10 $ at rate 40 gives 400 Bs, and 400 Bs at rate 40 gives 10 $.
 */
private fun convertir(monto: Double, deDolares: Boolean, tasa: Double): Double? = when {
    tasa <= 0 -> null
    deDolares -> monto * tasa        // $ → Bs
    else -> monto / tasa             // Bs → $
}

/**
 * The result is formatted in the target currency: converting from dollars yields bolívars, so
 * Fmt.bs is used. A null from convertir becomes a dash.
 */
private fun formato(deDolares: Boolean, v: Double?): String =
    v?.let { if (deDolares) Fmt.bs(it) else Fmt.usd(it) } ?: "—"
