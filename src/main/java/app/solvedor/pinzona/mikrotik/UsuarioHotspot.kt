package app.solvedor.pinzona.mikrotik

/** Un usuario de IP → Hotspot → Users (lo que la app trata como "ficha"). */
data class UsuarioHotspot(
    val id: String,
    val nombre: String,
    val perfil: String,
    val limiteUso: String,
    val usado: String,
    val comentario: String,
    val desactivado: Boolean,
)
