package app.solvedor.pinzona.mikrotik

/** Un perfil/plan del hotspot: la velocidad, los equipos por usuario
 *  y el script on-login. */
data class PerfilHotspot(
    val id: String,
    val nombre: String,
    val velocidad: String,
    val equipos: String,       // dispositivos a la vez
    val onLogin: String = "",  // el script on-login, o "" si no hay
    val idle: String = "",     // idle-timeout del perfil, o "" si no tiene
)
