package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Nube
import kotlinx.coroutines.launch

/** La entrada: sin sesión en la nube, la ventana es el fondo vivo con la tarjeta de entrada encima. */
@Composable
fun Entrada() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        FondoTecno()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
            Tarjeta(Modifier.width(400.dp), padding = 24.dp) { TarjetaEntrada() }
        }
    }
}

/** La tarjeta de entrada: entrar, el código del correo, olvidé la clave, la clave nueva y crear cuenta. */
@Composable
private fun TarjetaEntrada() {
    // All fields live for as long as the card does, so switching modes keeps what was typed. For
    // example, the correo typed in ENTRAR is still filled in OLVIDE and appears in the CODIGO
    // subtitle.
    val modo = remember { mutableStateOf(Modo.ENTRAR) }
    val correo = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf("") }
    val codigo = remember { mutableStateOf("") }
    val nombre = remember { mutableStateOf("") }
    val negocio = remember { mutableStateOf("") }
    val telefono = remember { mutableStateOf("") }
    val info = remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var trabajando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Cada acción borra el error anterior y muestra el suyo (el del servidor o el de la app).
    fun hacer(f: suspend () -> Unit) {
        // The old error is cleared before the new action starts, so a stale message never sits
        // beside a running action.
        error = null; trabajando = true
        // The error shown is the exception's message, so an exception without one leaves no error
        // on screen. trabajando is reset in finally, so the buttons come back after a failure too.
        scope.launch { try { f() } catch (e: Exception) { error = e.message } finally { trabajando = false } }
    }
    // Switching mode clears both the error and the info, so a message from one step never carries
    // over to the next.
    fun ir(m: Modo) { error = null; info.value = null; fijarModo(modo, m) }

    val (titulo, sub) = when (modo.value) {
        Modo.ENTRAR -> "Entra a PinZona" to "Con el correo y la clave de tu cuenta."
        Modo.CODIGO -> "Revisa tu correo" to "Te mandamos un código a ${correo.value}."
        Modo.OLVIDE -> "¿Olvidaste tu clave?" to "Te mandamos un código a tu correo para poner una clave nueva."
        Modo.NUEVA_CLAVE -> "Cambia tu clave" to "Escribe el código que te llegó a ${correo.value} y tu clave nueva."
        Modo.REGISTRO -> "Crea tu cuenta" to "Gratis, con el plan Básico."
    }
    Text(titulo, color = Pz.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    Text(sub, color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp, bottom = 14.dp))
    info.value?.let { Aviso(it, Tipo.INFO, Modifier.padding(bottom = 10.dp)) }
    error?.let { Aviso(it, Tipo.MAL, Modifier.padding(bottom = 10.dp)) }
    when (modo.value) {
        Modo.ENTRAR -> { campo("Correo", correo); campo("Clave", clave, true) }
        Modo.CODIGO -> campo("Código", codigo)
        Modo.OLVIDE -> campo("Correo", correo)
        Modo.NUEVA_CLAVE -> { campo("Código", codigo); campo("Clave nueva", clave, true) }
        Modo.REGISTRO -> {
            campo("Nombre", nombre); campo("Negocio", negocio)
            CampoTelefono("Teléfono (ej. +58 4141234567)", telefono.value, Modifier.fillMaxWidth().padding(bottom = 8.dp)) { telefono.value = it }
            campo("Correo", correo); campo("Clave", clave, true)
        }
    }
    // The lambdas capture the MutableState objects, not their values, so each action reads the
    // fields as they are when tapped.
    val (accion, hace) = when (modo.value) {
        Modo.ENTRAR -> "Entrar" to suspend { entrarConClave(correo, clave, info, modo) }
        Modo.CODIGO -> "Verificar" to suspend { verificarCodigo(correo, codigo) }
        Modo.OLVIDE -> "Enviar código" to suspend { reenviarCodigo(correo, info, modo) }
        Modo.NUEVA_CLAVE -> "Cambiar clave" to suspend { nuevaClave(correo, codigo, clave) }
        Modo.REGISTRO -> "Crear cuenta" to suspend { registrarCuenta(telefono, nombre, negocio, correo, clave, modo, info) }
    }
    // While any action runs, this button, the Google button and the resend links are all disabled,
    // so only one request is in flight at a time.
    Boton(accion, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), enabled = !trabajando) { hacer(hace) }
    // The Google sign-in only appears when EntrarGooglePc.ACTIVO is set, and only in ENTRAR and
    // REGISTRO.
    if (EntrarGooglePc.ACTIVO && modo.value in listOf(Modo.ENTRAR, Modo.REGISTRO)) OutlinedButton(
        { hacer { entrarConGoogle(info) } }, Modifier.fillMaxWidth().padding(top = 8.dp), !trabajando,
        shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White),
    ) { GoogleButtonContent(modo)(this) }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        when (modo.value) {
            Modo.ENTRAR -> { TextoBoton("Olvidé mi clave") { ir(Modo.OLVIDE) }; TextoBoton("Crear cuenta") { ir(Modo.REGISTRO) } }
            Modo.REGISTRO -> TextoBoton("Ya tengo cuenta") { ir(Modo.ENTRAR) }
            else -> {
                TextoBoton("Volver", color = Pz.text2) { ir(Modo.ENTRAR) }
                // El código de la cuenta nueva o el de la clave nueva, otra vez.
                if (modo.value == Modo.CODIGO)
                    // In CODIGO the resend calls Nube.reenviar directly and shows its reply as
                    // info. A blank reply clears the info instead of showing an empty notice.
                    TextoBoton("Reenviar código", !trabajando) { hacer { fijarInfo(info, Nube.reenviar(valorCorreo(correo)).ifBlank { null }) } }
                if (modo.value == Modo.NUEVA_CLAVE) TextoBoton("Reenviar código", !trabajando) { hacer { reenviarCodigo(correo, info, modo) } }
            }
        }
    }
}

/**
 * With clave set the field is drawn as a password. Every field takes the full width with the same
 * bottom gap.
 */
@Composable
private fun campo(etiqueta: String, s: MutableState<String>, clave: Boolean = false) =
    Campo(etiqueta, s.value, Modifier.fillMaxWidth().padding(bottom = 8.dp), password = clave) { s.value = it }

// Lo escrito en los campos de la tarjeta de entrada, tal cual.
internal fun valorCorreo(s: MutableState<String>) = s.value
/**
 * Like valorCorreo, these return the text untrimmed.
 */
internal fun valorClave(s: MutableState<String>) = s.value
internal fun valorCodigo(s: MutableState<String>) = s.value
internal fun valorNombre(s: MutableState<String>) = s.value
internal fun valorNegocio(s: MutableState<String>) = s.value
internal fun valorTelefono(s: MutableState<String>) = s.value
internal fun fijarModo(modo: MutableState<Modo>, m: Modo) { modo.value = m }
internal fun fijarInfo(info: MutableState<String?>, texto: String?) { info.value = texto }

/** Después de entrar: la sesión ya está guardada (App deja la entrada) y se empieza en Inicio. */
internal fun despues() { Nav.actual = Pantalla.Inicio }

/** Teléfono completo: 10 a 15 cifras (solo cifras, espacios, + y guiones); [conPais] pide el + del código de país. */
internal fun telefonoOk(tel: String, conPais: Boolean): Boolean = tel.trim().let { t ->
    t.count { it.isDigit() } in 10..15 && t.all { it.isDigit() || it in "+ -" } && (!conPais || t.startsWith("+"))
}
