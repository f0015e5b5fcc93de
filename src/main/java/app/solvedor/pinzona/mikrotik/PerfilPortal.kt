package app.solvedor.pinzona.mikrotik

/** Un "perfil" del portal: los archivos del portal en una carpeta. */
data class PerfilPortal(
    val id: String,
    val nombre: String,
    val carpeta: String,
    val usadoPor: List<String>,    // nombres de los planes que la usan
    val loginBy: String,
)
