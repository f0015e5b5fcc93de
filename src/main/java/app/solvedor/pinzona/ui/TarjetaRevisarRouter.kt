/*
 * Lets the user ask support to check their router remotely, with an optional note. Typing fills a
 * remembered text state, and the button launches the job built by trabajoRevisarRouter in the
 * scope passed in, handing it the text, result and sending states. Because these states are
 * remembered, they survive recomposition but start empty again when this content leaves the
 * composition. A notice is drawn below the button whenever resultado holds a message and its Tipo.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.solvedor.pinzona.data.Rt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TarjetaRevisarRouter(private val scope: CoroutineScope) {
    @Composable
    fun ColumnScope.Content() {
        val texto = remember { mutableStateOf("") }
        val enviando = remember { mutableStateOf(false) }
        val resultado = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
        val cfg = Rt.cfg
        Text(
            "Soporte de PinZona revisa tu router ${cfg?.nombre} desde lejos, sin que tengas que hacer nada en la computadora.",
            color = Pz.text2,
        )
        Campo(
            "¿Qué está pasando? (opcional)",
            texto.value,
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            onChange = { v: String -> texto.value = v.take(300) },
        )
        // The button is disabled while enviando is true, so one tap starts at most one send.
        // The send job sets enviando back to false when it ends.
        Boton(
            if (enviando.value) "Enviando…" else "Que revisen mi router", Icons.Filled.Build,
            Modifier.padding(top = 8.dp),
            enabled = !enviando.value,
            onClick = {
                enviando.value = true
                resultado.value = null
                scope.launch(block = trabajoRevisarRouter(texto, resultado, enviando))
            },
        )
        // The pair is destructured into the message text and its Tipo; while resultado is null, no
        // notice is drawn.
        resultado.value?.let { (t: String, tipo: Tipo) ->
            Aviso(
                t,
                tipo, Modifier.padding(top = 8.dp)
            )
        }
    }
}
