package app.solvedor.pinzona.mikrotik

/** Datos de acceso FTP al router. */
data class AccesoFtp(
    val host: String,
    val usuario: String,
    val clave: String,
    val puerto: Int = 21,
    /** IP del activo, si la hay; null si no. */
    val ipActivo: String? = null,
)
