/*
 * An immutable value holding an id, MAC, IP, note and apagado flag.
 */
package app.solvedor.pinzona.mikrotik

data class EquipoLibre(val id: String, val mac: String, val ip: String, val nota: String, val apagado: Boolean)
