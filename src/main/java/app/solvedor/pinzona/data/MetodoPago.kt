package app.solvedor.pinzona.data

/** Un método de cobro que acepta el negocio. */
data class MetodoPago(
    val id: String,
    val nombre: String,
    val moneda: String,      // "VES", "USD", …
    val datos: String,       // cédula, teléfono, cuenta…
    val recargo: Double = 0.0, // 0 = sin recargo
)
