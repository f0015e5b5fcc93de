package app.solvedor.pinzona.mikrotik

/** Fecha, hora y zona del reloj del router. */
data class Reloj(
    val fecha: String, val hora: String, val zona: String, val ntp: Boolean?,
)
