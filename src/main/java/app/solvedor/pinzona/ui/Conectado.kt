/*
 * Immutable record of usuario, ip and mac, equal when all three match.
 */
package app.solvedor.pinzona.ui

data class Conectado(val usuario: String, val ip: String, val mac: String)
