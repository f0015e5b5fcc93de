/*
 * Module-internal immutable record in which tiempo and queda are strings and bajaBps, subeBps and
 * total are Longs.
 */
package app.solvedor.pinzona.ui

internal data class EnVivo(
    val id: String, val usuario: String, val ip: String, val mac: String,
    val tiempo: String,
    val queda: String,
    val bajaBps: Long, val subeBps: Long,
    val total: Long,
)
