/*
 * Draws the body of a currency settings card: the main and second currency pickers, a
 * custom-currency editor, and, when bolívares are in use, the rate source, the three rate cards, a
 * refresh control and a manual rate field, followed by the peso and custom rate editors. The
 * caller owns three pieces of state: a message slot that every notice is written to, the text of
 * the manual rate field, and the coroutine scope used for refreshing. Each recomposition reads
 * Dinero and Tasas directly, so what is drawn follows their current values. Currency picks go
 * through escoger, which either opens the custom-currency editor or hands the new pair to
 * Dinero.configurar.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.Divisa.COP
import app.solvedor.pinzona.data.Divisa.MXN
import app.solvedor.pinzona.data.Divisa.OTRA
import app.solvedor.pinzona.data.Divisa.USD
import app.solvedor.pinzona.data.Divisa.VES
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Tasas
import app.solvedor.pinzona.ui.Tipo.AVISO
import app.solvedor.pinzona.ui.Tipo.INFO
import app.solvedor.pinzona.ui.Tipo.MAL
import app.solvedor.pinzona.ui.Tipo.OK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because tasa lives with the caller, text typed in the manual rate field survives recompositions
 * of this card.
 */
internal class AjustesTarjetaContenido(
    val msj: MutableState<Pair<String, Tipo>?>,
    val tasa: MutableState<String>,
    val scope: CoroutineScope,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Remembered so the custom-currency editor stays open after the user picks "Otra moneda…",
        // even while OTRA is not yet part of the configured currencies.
        val editarOtra = remember { mutableStateOf(Dinero.monedas.contains(OTRA)) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Moneda principal:",
                color = Pz.text2,
                modifier = Modifier.width(150.dp),
            )
            // Divisa.entries has no null, so a pick from this list can never be null.
            Opciones(
                opciones = Divisa.entries,
                seleccion = Dinero.principal,
                etiqueta = ::etiqueta,
                onPick = { escoger(editarOtra, it, principal = true) },
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            Text(
                text = "Segunda moneda:",
                color = Pz.text2,
                modifier = Modifier.width(150.dp),
            )
            // The leading null is what lets the user choose "Ninguna" and drop the second
            // currency. The current principal is left out so both slots cannot hold the same
            // currency.
            Opciones(
                opciones = (listOf<Divisa?>(null) + Divisa.entries.filter { it != Dinero.principal }),
                seleccion = Dinero.segunda,
                etiqueta = ::etiqueta,
                onPick = { escoger(editarOtra, it, principal = false) },
            )
        }

        // Shown either when the user asked to create a custom currency or when OTRA is already
        // configured.
        if (editarOtra.value || Dinero.monedas.contains(OTRA)) {
            OtraMoneda(notificar = { msj.value = it })
        }

        Text(
            text = "La principal sale grande en planes, ventas y fichas; la segunda, chiquita al lado (con la tasa). Ej.: " + Dinero.texto(2.0, USD),
            color = Pz.text3,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )

        // The whole rate section appears only when bolívares are among the configured currencies.
        if (Dinero.monedas.contains(VES)) {
            Text(
                text = "Bolívares por 1 $",
                color = Pz.text,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            )
            Opciones(
                opciones = Tasas.Fuente.entries,
                seleccion = Tasas.fuente,
                etiqueta = { it.titulo },
                onPick = {
                    Tasas.cambiarFuente(it)
                    if (it == Tasas.Fuente.MANUAL) {
                        // Switching to the manual source prefills the field with the current rate,
                        // so the user edits from the value already in use.
                        tasa.value = Fmt.num(Dinero.tasa)
                    }
                },
            )
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Tarjeta(
                    modifier = Modifier.weight(1f),
                    color = Pz.tarjeta2,
                    contenido = { TasaVista(Tasas.Fuente.BCV, Tasas.bcv, Tasas.fechaBcv, Tasas.origenBcv) },
                )
                Tarjeta(
                    modifier = Modifier.weight(1f),
                    color = Pz.tarjeta2,
                    contenido = { TasaVista(Tasas.Fuente.BINANCE, Tasas.binance, "", Tasas.origenBinance) },
                )
                // The manual card shows 0.0 unless manual is the active source.
                Tarjeta(
                    modifier = Modifier.weight(1f),
                    color = Pz.tarjeta2,
                    contenido = { TasaVista(Tasas.Fuente.MANUAL, if (Tasas.fuente == Tasas.Fuente.MANUAL) Dinero.tasa else 0.0, "", "La escribes tú") },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 10.dp)) {
                // While a read is in progress, a loading indicator takes the place of the refresh
                // button, so a second refresh cannot be started from here.
                if (Tasas.leyendo) {
                    Cargando("Leyendo tasas…")
                } else {
                    Boton2(
                        texto = "Actualizar ahora",
                        icono = Icons.Filled.Refresh,
                        onClick = { scope.launch { Tasas.actualizar() } },
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    text = if (Tasas.leida.isNotBlank()) "Leídas el ${Tasas.leida} · se actualizan solas cada 30 minutos" else "Todavía no se han leído.",
                    color = Pz.text3,
                    fontSize = 13.sp,
                )
            }
            // A read error is shown as a warning. Its text tells the user that the last rate read
            // is kept.
            Tasas.error?.let {
                Aviso(
                    texto = "$it. Se queda la última tasa que se leyó.",
                    tipo = AVISO,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            if (Tasas.fuente == Tasas.Fuente.MANUAL) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
                    Campo(
                        label = "Mi tasa: Bs por 1 $",
                        valor = tasa.value,
                        modifier = Modifier.width(220.dp),
                        numero = true,
                        onChange = { tasa.value = it },
                    )
                    Spacer(Modifier.width(12.dp))
                    // Dots are dropped as thousands separators and the comma becomes the decimal
                    // point, so "1.286,45" turns into "1286,45" and then 1286.45. Text that does
                    // not parse, or a value of zero or less, only sets an error message and saves
                    // nothing.
                    Boton(
                        texto = "Guardar tasa",
                        onClick = {
                            val t = tasa.value.replace(".", "").replace(',', '.').toDoubleOrNull()
                            if (t == null || t <= 0) {
                                msj.value = "Escribe la tasa, por ejemplo 286,45." to MAL
                            } else {
                                // The current principalBs value is passed back unchanged, so only
                                // the rate is new.
                                Dinero.guardar(t, Dinero.principalBs)
                                msj.value = "Tasa guardada: ${Fmt.num(t)} Bs por dólar." to OK
                            }
                        },
                    )
                }
            }
        }

        // One rate editor is drawn for each configured COP, MXN or OTRA, in the order
        // Dinero.monedas lists them.
        Dinero.monedas
            .filter { it == COP || it == MXN || it == OTRA }
            .forEach { d -> TasaPesos(d, notificar = { msj.value = it }) }

        Text(
            text = "Las ventas guardan sus montos con la tasa del momento en que se creó la ficha: cambiar la tasa no cambia lo que ya vendiste.",
            color = Pz.text3,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }

        /**
         * Until a custom currency has been saved, OTRA is labelled as an invitation to create one
         * instead of by its name.
         */
        private fun etiqueta(d: Divisa?): String = if (d == null) "Ninguna" else {
            if (d == OTRA && !Dinero.hayOtra) "Otra moneda…" else d.nombre
        }

        /**
         * Picking OTRA before a custom currency exists changes no settings: it only opens the
         * editor and shows an INFO hint. Any other pick on the main row keeps the current second
         * currency. A pick on the second row keeps the principal, and d may be null to clear the
         * second currency.
         */
        private fun escoger(editarOtra: MutableState<Boolean>, d: Divisa?, principal: Boolean) {
            if (d == OTRA && !Dinero.hayOtra) {
                editarOtra.value = true
                msj.value = "Escribe tu moneda abajo y toca «Guardar mi moneda»." to INFO
            } else if (principal) {
                Dinero.configurar(d!!, Dinero.segunda)
            } else {
                Dinero.configurar(Dinero.principal, d)
            }
        }
}
