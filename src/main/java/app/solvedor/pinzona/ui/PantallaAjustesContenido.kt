/*
 * Builds the printer section of the settings card as a composable that runs inside a Column. It
 * reads the current choices from AjustesPc and sends each change back through its poner setters,
 * without keeping remembered local state. The caller owns the printer list state, which is
 * refreshed from Imprimir on demand. The selected Imprimir.Modo decides which blocks appear:
 * Bluetooth, cutting, spacing and the printer beep. The test print runs in the caller's coroutine
 * scope and reports its outcome through the shared msj state.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.impresion.Imprimir

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenido de la tarjeta de impresora de [PantallaAjustes]: impresora
 * elegida, modo de impresión y sus opciones (corte, espacios, pitidos y
 * ficha de prueba).
 */
@Composable
internal fun ColumnScope.ContenidoImpresora(
    scope: CoroutineScope,
    impresoras: MutableState<List<String>>,
    msj: MutableState<Pair<String, Tipo>>,
) {
    // A leading null stands for the PC's default printer, so ["A", "B"] becomes [null, "A", "B"]
    // and the default is always the first choice.
    val opciones = listOf<String?>(null) + impresoras.value
    // For null, the label asks Imprimir.porDefecto() each time it is built and shows "ninguna"
    // when that returns null.
    val etiqueta: (String?) -> String = { alias ->
        alias ?: ("La predeterminada de la PC (${Imprimir.porDefecto() ?: "ninguna"})")
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Picking a printer passes the current mode unchanged, because ponerImpresora always takes
        // both values together.
        Desplegable(
            label = "Impresora",
            opciones = opciones,
            opcion = AjustesPc.impresora,
            etiqueta = etiqueta,
            modifier = Modifier.weight(1f),
            alElegir = { AjustesPc.ponerImpresora(it, AjustesPc.modo) },
        )
        Spacer(Modifier.width(8.dp))
        // Refresh replaces the caller's list with the names from Imprimir.impresoras(), which
        // rebuilds the options above.
        IconButton(onClick = { impresoras.value = Imprimir.impresoras().map { it.name } }) {
            Text("↻")
        }
    }
    // The help text only appears when the caller's list is empty, and its wording depends on
    // Sistema.esMac.
    if (impresoras.value.isEmpty()) {
        val ayuda = if (Sistema.esMac) {
            "No hay impresoras instaladas. Conecta la impresora y agrégala en " +
                "Ajustes del Sistema → Impresoras y escáneres."
        } else {
            "No hay impresoras instaladas. Conecta la impresora por USB y espera que " +
                "Windows la instale (Configuración → Bluetooth y dispositivos → " +
                "Impresoras)."
        }
        Aviso(ayuda, Tipo.AVISO, Modifier.padding(top = 8.dp))
    }

    Spacer(Modifier.height(8.dp))
    // There is one radio row per Imprimir.Modo entry. Selecting one keeps the chosen printer and
    // changes only the mode.
    Imprimir.Modo.entries.forEach { modo ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = AjustesPc.modo == modo,
                onClick = { AjustesPc.ponerImpresora(AjustesPc.impresora, modo) },
                colors = RadioButtonDefaults.colors(selectedColor = Pz.green),
            )
            Column {
                Text(modo.titulo, color = Pz.text)
                Text(modo.ayuda, fontSize = 12.sp, color = Pz.text2)
            }
        }
    }

    // The Bluetooth settings appear only in BLUETOOTH mode.
    if (AjustesPc.modo == Imprimir.Modo.BLUETOOTH) {
        ImpresoraBluetooth()
    }

    // Espacio entre fichas y antes del corte: en todos los modos menos en hoja.
    if (AjustesPc.modo != Imprimir.Modo.HOJA) {
        // Opciones de corte solo para las térmicas que no imprimen por imagen.
        if (AjustesPc.modo != Imprimir.Modo.TERMICA_IMAGEN) {
            // The switch counts as on if either flag is set, so a stored cortarCada still shows
            // the cutter as enabled. The value is recomputed on every composition.
            var cortar = AjustesPc.cortar || AjustesPc.cortarCada

            // Turning the switch off sends (false, false), which clears both flags. Turning it on
            // keeps the previous cortarCada value.
            Interruptor(
                "Mi impresora tiene cortador: cortar el papel al terminar",
                "La impresora avanza sola hasta su cuchilla y corta sin comerse el final " +
                    "(recomendado en las de 80 mm con corte).",
                cortar,
            ) { AjustesPc.ponerCorte(it, if (it) AjustesPc.cortarCada else false) }
            if (cortar) {
                // The per-ticket switch always sends cortar = true, so cutting each ticket never
                // leaves the main cut off.
                Interruptor(
                    "Cortar cada ficha por separado",
                    "Cada ficha sale suelta, lista para entregar.",
                    AjustesPc.cortarCada,
                ) { AjustesPc.ponerCorte(true, it) }
                Text(
                    "Tipo de corte (si no corta, prueba otro con la ficha de prueba)",
                    fontSize = 12.sp,
                    color = Pz.text2,
                )
                // The stored value is the list index. For example, 3 shows "Antiguo (ESC i)".
                Opciones(
                    listOf(0, 1, 2, 3),
                    AjustesPc.tipoCorte,
                    { listOf("Automático", "Parcial", "Completo", "Antiguo (ESC i)")[it] },
                ) { AjustesPc.ponerTipoCorte(it) }
            }
        }

        Text("Espacio entre fichas", color = Pz.text, modifier = Modifier.padding(top = 10.dp))
        Text(
            "Al imprimir varias seguidas, deja este espacio en blanco antes y " +
                "después de la línea para recortar con tijera.",
            fontSize = 12.sp,
            color = Pz.text2,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 1 to 20 mm range is kept only by disabling these buttons. The preset buttons
            // below set their value directly.
            Boton2(
                "–",
                enabled = AjustesPc.separacion > 1,
                onClick = { AjustesPc.ponerSeparacion(AjustesPc.separacion - 1) },
            )
            Text(
                "${AjustesPc.separacion} mm",
                color = Pz.text,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Boton2(
                "+",
                enabled = AjustesPc.separacion < 20,
                onClick = { AjustesPc.ponerSeparacion(AjustesPc.separacion + 1) },
            )
            Spacer(Modifier.width(12.dp))
            listOf(1, 3, 5, 10).forEach { mm ->
                TextButton(onClick = { AjustesPc.ponerSeparacion(mm) }) { Text("$mm") }
            }
        }

        Text("Espacio antes del corte", color = Pz.text, modifier = Modifier.padding(top = 10.dp))
        Text(
            "Si se come el final de la ficha, súbelo. Si sobra papel, bájalo. Cada " +
                "número ≈ 4 mm (hasta 25).",
            fontSize = 12.sp,
            color = Pz.text2,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Boton2(
                "–",
                enabled = AjustesPc.avance > 0,
                onClick = { AjustesPc.ponerAvance(AjustesPc.avance - 1) },
            )
            // The approximate millimetres are avance × 4, so 12 shows "≈ 48 mm". The buttons keep
            // avance within 0 to 25.
            Text(
                "${AjustesPc.avance}  (≈ ${AjustesPc.avance * 4} mm)",
                color = Pz.text,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Boton2(
                "+",
                enabled = AjustesPc.avance < 25,
                onClick = { AjustesPc.ponerAvance(AjustesPc.avance + 1) },
            )
            Spacer(Modifier.width(12.dp))
            listOf(4, 8, 12, 15).forEach { n ->
                TextButton(onClick = { AjustesPc.ponerAvance(n) }) { Text("$n") }
            }
        }
    }

    // The PC sound setting is shown in every mode, unlike the printer's own beep below.
    Interruptor("Avisar al terminar", "La PC suena cuando salen las fichas.", AjustesPc.pitido) {
        AjustesPc.ponerPitido(it)
    }

    // Los 2 pitidos cortos de la impresora al terminar (zumbador interno) -
    // no aplica en hoja ni en térmica por imagen.
    if (AjustesPc.modo != Imprimir.Modo.HOJA && AjustesPc.modo != Imprimir.Modo.TERMICA_IMAGEN) {
        // This switch is hidden in HOJA and TERMICA_IMAGEN, the same modes in which the cutting
        // options are hidden.
        Interruptor(
            "Pitido de la impresora",
            "2 pitidos cortos al terminar, si tu impresora trae zumbador. Pruébalo con la ficha de prueba.",
            AjustesPc.pitidoImpresora,
        ) { AjustesPc.ponerPitidoImpresora(it) }
    }

    // The test sends one ticket pairing "12345678" with Rt.planesVenta's first plan, or null when
    // there is none. On success, the returned text becomes an OK message. On failure, the
    // exception message, or a fixed fallback, becomes a MAL message.
    Boton2(
        "Imprimir una ficha de prueba",
        Icons.Filled.Print,
        modifier = Modifier.padding(top = 10.dp),
        onClick = { scope.launch {
            // Una ficha de muestra del primer plan del router (o sin plan), como las de verdad.
            msj.value = runCatching { Salida.imprimir(listOf("12345678" to Rt.planesVenta.firstOrNull())) }
                .fold({ it to Tipo.OK }, { (it.message ?: "No se pudo imprimir.") to Tipo.MAL })
        } },
    )
}
