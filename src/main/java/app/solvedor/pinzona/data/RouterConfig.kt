/*
 * Holds one router's connection and login settings; name, host, port, user and key are required,
 * the rest default to empty.
 */
package app.solvedor.pinzona.data

/**
 * id is rebuilt on each read from host and serial, but data-class equality still compares every
 * field.
 */
data class RouterConfig(
    val nombre: String,
    val host: String,
    val puerto: Int,
    val usuario: String,
    val clave: String,
    val modelo: String = "",
    val version: String = "",
    val serial: String = "",
    val identidad: String = "",
    val tunel: String = "",
    val admin: String = "",
    val claveAdmin: String = "",
) {
    /** Identificador del equipo: host y serial separados por "|". */
    val id: String get() = "$host|$serial"
}
