/*
 * One discovered device as text; Buscar leaves missing fields empty.
 */
package app.solvedor.pinzona.mikrotik

data class Encontrado(
    val ip: String,
    val identidad: String,
    val modelo: String,
    val version: String,
    val mac: String,
)
