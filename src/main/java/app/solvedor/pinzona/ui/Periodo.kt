/*
 * Time periods to choose from, each carrying the Spanish title it shows.
 */
package app.solvedor.pinzona.ui

internal enum class Periodo(val titulo: String) {
    HOY("Hoy"),
    SEMANA("7 días"),
    MES("Este mes"),
    TODO("Todo"),
}
