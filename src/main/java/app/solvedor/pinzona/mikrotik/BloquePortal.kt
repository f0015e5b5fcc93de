package app.solvedor.pinzona.mikrotik

/**
 * Un bloque de contenido de la página del portal cautivo.
 */
data class BloquePortal(
    val tipo: TipoBloque,
    val visible: Boolean = true,
    val titulo: String = "",
    val texto: String = "",
    val color: String = "",
    val fondo: String = "",
    val tamano: Int = 1,
    val alinear: Int = 1,
    val imagen: String? = null,
    val imagenTipo: String = "image/jpeg",
    val id: Long = 0,
)
