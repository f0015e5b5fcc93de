/*
 * Shows how to point RustDesk at the PinZona server: an instruction line, a selectable settings
 * block from TextoConfiguracionServidor, the same values written out for manual entry, and a
 * button that copies Ayuda.config. The clipboard and the copied flag are passed in by the caller,
 * so the button label follows state the caller owns.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Ayuda

class TarjetaConfiguracionRustDesk(
    private val portapapeles: ClipboardManager,
    private val copiado: MutableState<Boolean>,
) {
    /**
     * As an extension on ColumnScope, Content can only be called from inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            "En RustDesk → Ajustes → Red → Servidor ID/relé, pega esto con \"Importar configuración\":",
            color = Pz.text2,
            fontSize = 13.sp,
        )
        // SelectionContainer lets the user long-press and select the settings text by hand, as
        // well as copy it with the button.
        SelectionContainer { TextoConfiguracionServidor() }
        Text(
            "O a mano: Servidor ID 203.0.113.10:11116 · Relé 203.0.113.10:11117 · Llave RUSTDESK_PUBLIC_KEY_PLACEHOLDER",
            color = Pz.text3,
            fontSize = 12.sp,
        )
        // Nothing here sets copiado back to false, so after one tap the label stays "Copiado"
        // until the caller resets that state.
        Boton2(
            if (copiado.value) "Copiado" else "Copiar configuración",
            Icons.Filled.ContentCopy,
            Modifier.padding(top = 8.dp),
            onClick = {
                portapapeles.setText(AnnotatedString(Ayuda.config))
                copiado.value = true
            },
        )
    }
}
