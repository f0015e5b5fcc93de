package app.solvedor.pinzona.mikrotik

/** Un servidor hotspot de IP → Hotspot → Servers: la frontera de acceso
 *  (interfaz y perfil). */
data class ServidorHotspot(
    val nombre: String,
    val interfaz: String,
    val perfil: String,
    val desactivado: Boolean,
)
