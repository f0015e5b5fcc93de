package app.solvedor.pinzona.impresion

/** Dato de una ficha listo para la hoja. */
data class DatosFicha(
    val codigo: String,
    val plan: String,
    val precio: String?,
    val velocidad: String?,
    val vigencia: String?,
    val fecha: String?,
    val vendedor: String?,
    val numero: Int,
    val dns: String,
    /** Clave de esta ficha, si la tiene. */
    val clave: String? = null,
)
