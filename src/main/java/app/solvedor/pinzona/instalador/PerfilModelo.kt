package app.solvedor.pinzona.instalador

/**
 * Perfil de un modelo de equipo: avisos para el instalador y ajustes propios del modelo.
 * Se reconoce por el nombre del modelo.
 */
data class PerfilModelo(
    val nombre: String,          // nombre corto para mostrar
    val avisos: List<String> = emptyList(),
    /** Puerto fijo para el internet en este modelo, si lo tiene. */
    val puertoInternet: String? = null,
    /** Equipo que normalmente hace de antena y no de router de hotspot. */
    val soloAntena: Boolean = false,
)
