/*
 * Registers a new account after a phone check, then picks the next screen from the Boolean that
 * Nube.registro returns.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Nube

/** Crea la cuenta; si hace falta código, lo pide y si no vas directo a Entrar. */
suspend fun registrarCuenta(
    telefono: MutableState<String>,
    nombre: MutableState<String>,
    negocio: MutableState<String>,
    correo: MutableState<String>,
    clave: MutableState<String>,
    modo: MutableState<Modo>,
    info: MutableState<String?>,
) {
    // The phone must pass telefonoOk with the second argument true, or registration never reaches
    // Nube.
    if (!telefonoOk(valorTelefono(telefono), true))
        throw Exception("Escribe el teléfono con el código de país (ej. +58 4141234567).")
    // Name, business and phone are trimmed here, while email and password go exactly as
    // valorCorreo and valorClave return them.
    val codigoPedido = Nube.registro(
        valorNombre(nombre).trim(), valorNegocio(negocio).trim(),
        valorTelefono(telefono).trim(),
        valorCorreo(correo), valorClave(clave),
    )
    if (codigoPedido) fijarModo(modo, Modo.CODIGO) else {
        fijarInfo(info, "¡Cuenta creada! Ahora entra con tu correo y clave.")
        fijarModo(modo, Modo.ENTRAR)
    }
}
