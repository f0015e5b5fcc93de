package app.solvedor.pinzona.data

/**
 * Router registrado del cliente, con sus credenciales RouterOS. Solo lectura.
 * [tunel] queda vacío si no se indica.
 */
data class RouterNube(
    val id: Int,
    val nombre: String,
    val host: String,
    val modelo: String,
    val version: String,
    val serial: String,
    val identidad: String,
    val puerto: Int = 8728,
    val tunel: String = "",
    val usuario: String = "",
    val clave: String = "",
    val admin: String = "",
    val claveAdmin: String = "",
    val vendedorId: Int? = null,
    val vendedor: String = "",
) {
    /** True si hay usuario y clave no vacíos. */
    val conClave: Boolean get() = usuario.isNotBlank() && clave.isNotBlank()
}
