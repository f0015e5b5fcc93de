package app.solvedor.pinzona.data

/** Cuenta de un vendedor. */
data class VendedorCuenta(
    val id: Int,
    val nombre: String,
    val usuario: String,
    val activo: Boolean,
    val routers: List<Int>?,
    val ultimoAcceso: String?,
    val permisos: PermisosVendedor = PermisosVendedor(),
    val hechos: Int = 0
)
