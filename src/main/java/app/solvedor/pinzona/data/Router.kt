/*
 * Holds one router's name, model, address, version, connected count, CPU and online state.
 */
package app.solvedor.pinzona.data

data class Router(
    val nombre: String,
    val modelo: String,
    val ip: String,
    val version: String,
    val conectados: Int,
    val cpu: Int,
    val enLinea: Boolean,
)
