package app.solvedor.pinzona.data

/** Una cuenta del panel. */
data class Cuenta(
    val id: Int,
    val nombre: String,
    val negocio: String,
    val telefono: String,
    val correo: String,
    val esAdmin: Boolean,
    val estado: EstadoCuenta,
    /** Banner del negocio, si tiene. */
    val banner: BannerNube? = null,
    /** Vendedor del negocio, si tiene. */
    val vendedor: VendedorNube? = null
)
