package app.solvedor.pinzona.data

/** Cuenta de vendedor leída desde la nube. */
data class VendedorNube(
    val id: Int,
    val nombre: String,
    val routers: List<Int>?,
    val permisos: PermisosVendedor = PermisosVendedor(),
    val agregar: Boolean = false,
    val hechos: Int = 0
)
