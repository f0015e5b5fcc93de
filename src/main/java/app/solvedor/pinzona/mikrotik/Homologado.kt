package app.solvedor.pinzona.mikrotik

// Resultado de homologar: credenciales, resumen del equipo y revisiones.
data class Homologado(
    val usuario: String,
    val clave: String,
    val identidad: String,
    val modelo: String,
    val version: String,
    val serial: String,
    val revisiones: List<Revision>,
)
