/*
 * Immutable record visible only inside this file, in which corte is the one field that can be
 * null.
 */
package app.solvedor.pinzona.ui

import java.time.LocalDate

private data class DatosCliente(
    val usuario: String, val clave: String, val nombre: String, val tel: String,
    val plan: String, val corte: LocalDate?, val onu: String, val marca: String, val mac: String,
)
