/*
 * Holds one step's title, a nullable ok result, and detail text.
 */
package app.solvedor.pinzona.instalador

data class Paso(val titulo: String, val ok: Boolean?, val detalle: String = "")
