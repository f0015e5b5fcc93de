package app.solvedor.pinzona.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Botón principal, relleno de verde o de [color]. */
@Composable
fun Boton(
    texto: String,
    icono: ImageVector? = null,
    modifier: Modifier = Modifier,
    color: Color? = null,
    enabled: Boolean = true,
    height: Dp = 36.dp,
    onClick: () -> Unit,
) {
    // A null color falls back to green. The disabled colors are fixed, so a disabled button looks
    // the same whatever color it was given.
    Button(
        onClick, modifier.height(height), enabled, shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color ?: Pz.green, contentColor = Pz.sobreGreen,
            disabledContainerColor = Pz.borde2, disabledContentColor = Pz.text3,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) { ContenidoBoton(texto, icono) }
}

/** El mismo botón, para quien pasa si está habilitado como tercer argumento. */
@Composable
fun Boton(texto: String, icono: ImageVector?, enabled: Boolean, onClick: () -> Unit) =
    Boton(texto, icono, Modifier, enabled = enabled, onClick = onClick)

/** Botón secundario, de borde; [color] tiñe texto e ícono (rojo para quitar). */
@Composable
fun Boton2(
    texto: String,
    icono: ImageVector? = null,
    modifier: Modifier = Modifier,
    color: Color? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Unlike Boton, the height is always 36dp. Color tints only the text and icon, while the fill
    // and the border stay the same.
    OutlinedButton(
        onClick, modifier.height(36.dp), enabled, shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Pz.tarjeta, contentColor = color ?: Pz.text, disabledContentColor = Pz.text3,
        ),
        border = BorderStroke(1.dp, Pz.borde2),
        contentPadding = PaddingValues(horizontal = 14.dp),
    ) { ContenidoBoton(texto, icono) }
}

/**
 * Shared by Boton and Boton2 so both lay out the icon and label the same way.
 */
@Composable
private fun ContenidoBoton(texto: String, icono: ImageVector?) {
    // The 6dp gap is added only when there is an icon, so a text-only label has no leading space.
    icono?.let { Icon(it, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)) }
    // One line only, so a long label is cut off instead of making the fixed-height button taller.
    Text(texto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/** Botón de solo texto, verde o de [color]. */
@Composable
fun TextoBoton(texto: String, enabled: Boolean = true, color: Color = Pz.green, onClick: () -> Unit) =
    TextButton(onClick, enabled = enabled) {
        // An explicit color on Text overrides the button's own disabled color, so the grey has to
        // be swapped in by hand.
        Text(texto, color = if (enabled) color else Pz.text3, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

/** Acción chica al final de una fila; apagada mientras [ocupado]. */
@Composable
fun FilitaAccion(texto: String, color: Color, ocupado: Boolean, onClick: () -> Unit) = TextoBoton(texto, !ocupado, color, onClick)

/** Botón de solo ícono; apagado con [disabled]. */
@Composable
fun IconBtn(icono: ImageVector, descripcion: String, disabled: Boolean = false, tint: Color = Pz.text2, onClick: () -> Unit) =
    IconButton(onClick, Modifier.size(34.dp), enabled = !disabled) {
        // An explicit tint overrides IconButton's disabled content color, so the grey text3 is
        // chosen here when disabled.
        Icon(icono, descripcion, Modifier.size(20.dp), tint = if (disabled) Pz.text3 else tint)
    }

/** Botón de ícono que muestra la ruedita mientras [activo]. */
@Composable
fun BotonIcono(icono: ImageVector, onClick: () -> Unit, activo: Boolean = false) =
    if (activo) Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) { Ruedita(18.dp) }
    else IconBtn(icono, "", onClick = onClick)

/** Campo de texto con su etiqueta; [ayuda] va debajo y [lineas] > 1 lo hace de varias líneas. */
@Composable
fun Campo(
    label: String,
    valor: String,
    modifier: Modifier = Modifier,
    numero: Boolean = false,
    password: Boolean = false,
    ayuda: String? = null,
    lineas: Int = 1,
    onChange: (String) -> Unit,
) {
    // password outranks numero for the keyboard, so a PIN field with both set gets the password
    // keyboard. With no ayuda, supportingText is null and no space is kept under the field.
    OutlinedTextField(
        valor, onChange, modifier,
        label = { Text(label, fontSize = 12.sp) },
        supportingText = ayuda?.let { { Text(it, color = Pz.text3, fontSize = 11.sp) } },
        singleLine = lineas == 1, minLines = lineas,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else if (numero) KeyboardType.Number else KeyboardType.Text,
        ),
        textStyle = TextStyle(fontSize = 14.sp), shape = RoundedCornerShape(6.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Pz.text, unfocusedTextColor = Pz.text, disabledTextColor = Pz.text3,
            focusedContainerColor = Pz.tarjeta, unfocusedContainerColor = Pz.tarjeta,
            focusedBorderColor = Pz.green, unfocusedBorderColor = Pz.borde2,
            focusedLabelColor = Pz.green, unfocusedLabelColor = Pz.text2, cursorColor = Pz.green,
        ),
    )
}

/** Campo para un teléfono: solo deja cifras, +, espacios y guiones. */
@Composable
fun CampoTelefono(label: String, valor: String, modifier: Modifier = Modifier, onValueChange: (String) -> Unit) =
    Campo(label, valor, modifier) { onValueChange(it.filter { c -> c.isDigit() || c in "+ -" }) }

/** Interruptor verde de la app. */
@Composable
fun SwitchPz(checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) =
    Switch(
        checked, onChange, enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Pz.sobreGreen, checkedTrackColor = Pz.green,
            uncheckedThumbColor = Pz.text3, uncheckedTrackColor = Pz.tarjeta2, uncheckedBorderColor = Pz.borde2,
        ),
    )

/** Fila con título, explicación y un interruptor. */
@Composable
fun Interruptor(titulo: String, sub: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all the width the switch doesn't use, which keeps the switch
        // at the end of the row. The end padding keeps long text off the switch.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(titulo, color = Pz.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // A blank sub is skipped so a title-only row gets no empty second line.
            if (sub.isNotBlank()) Text(sub, color = Pz.text2, fontSize = 12.sp)
        }
        SwitchPz(checked, enabled, onChange)
    }
}

/** Una opción entre pocas, en botones pegados; la escogida va en verde. */
@Composable
fun <T> Opciones(opciones: List<T>, seleccion: T, etiqueta: (T) -> String, onPick: (T) -> Unit) {
    // clip comes before background so the fill follows the rounded corners. The inner 3dp padding
    // leaves a gap between the border and the options.
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).background(Pz.tarjeta2)
            .border(1.dp, Pz.borde2, RoundedCornerShape(8.dp)).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Selection is matched with ==. If nothing equals seleccion, no option is green; if
        // several do, all of them are.
        opciones.forEach { o ->
            val sel = o == seleccion
            // The modifier order is clip, background, clickable, padding, so the ripple is rounded
            // and the whole padded label is tappable.
            Text(
                etiqueta(o), color = if (sel) Pz.sobreGreen else Pz.text2, fontSize = 13.sp,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(if (sel) Pz.green else Color.Transparent)
                    .clickable { onPick(o) }.padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}

/** Lista que se despliega al tocarla, con su etiqueta encima. */
@Composable
fun <T> Desplegable(
    label: String,
    opciones: List<T>,
    opcion: T,
    etiqueta: (T) -> String,
    modifier: Modifier = Modifier,
    alElegir: (T) -> Unit,
) {
    // Menu open state is kept per call site. It closes on dismiss and on every pick.
    var abierto by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, color = Pz.text2, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        Box {
            // The whole row opens the menu, not just the arrow.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Pz.tarjeta)
                    .border(1.dp, Pz.borde2, RoundedCornerShape(6.dp)).clickable { abierto = true }
                    .padding(start = 12.dp, end = 6.dp, top = 9.dp, bottom = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows etiqueta(opcion) even when opcion isn't in opciones.
                Text(etiqueta(opcion), color = Pz.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ArrowDropDown, null, tint = Pz.text2)
            }
            // Placed in the same Box as the row so the menu is anchored to it. An empty opciones
            // list opens an empty menu.
            DropdownMenu(abierto, { abierto = false }) {
                opciones.forEach { o ->
                    DropdownMenuItem(text = { Text(etiqueta(o), color = Pz.text) }, onClick = { abierto = false; alElegir(o) })
                }
            }
        }
    }
}

/** Pregunta antes de algo que no se deshace; [accion] es el botón que lo hace. */
@Composable
fun Confirmar(titulo: String, detalle: String, accion: String = "Aceptar", onConfirmar: () -> Unit, onCancelar: () -> Unit) {
    // Back or a tap outside calls onCancelar, so dismissing is never taken as confirming. The
    // confirm action is drawn in red.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = { TextoBoton(accion, color = Pz.red, onClick = onConfirmar) },
        dismissButton = { TextoBoton("Cancelar", color = Pz.text2, onClick = onCancelar) },
        title = { Text(titulo, color = Pz.text, fontSize = 18.sp) },
        text = { Text(detalle, color = Pz.text2, fontSize = 13.sp) },
        shape = RoundedCornerShape(8.dp),
        containerColor = Pz.fondo,
    )
}
