package app.solvedor.pinzona.data

/** Plan de la nube Pinzona. */
data class PlanNube(
    val id: String,
    val nombre: String,
    val precio: String,
    val funciones: List<String>,
    val precioMes: Double = 0.0,
    val precioAnio: Double = 0.0,
    val nota: String = "",
)
