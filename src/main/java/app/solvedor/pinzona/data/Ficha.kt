/*
 * Immutable value holding one ficha's code, plan, state, creation text and detail.
 */
package app.solvedor.pinzona.data

/**
 * Only vendedor has a default, built by tr, so callers may omit it.
 */
data class Ficha(
    val codigo: String,
    val plan: Plan,
    val estado: EstadoFicha,
    val creada: String,
    val detalle: String,
    val vendedor: String = tr("Ramiro"),
)
