/*
 * Client tabs for monthly, reseller and frequent clients, each with its title.
 */
package app.solvedor.pinzona.ui

internal enum class PestanaClientes(val titulo: String) {
    MENSUALES("Mensuales"),
    REVENDEDORES("Revendedores"),
    FRECUENTES("Frecuentes"),
}
