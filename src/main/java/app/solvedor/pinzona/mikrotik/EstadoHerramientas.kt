package app.solvedor.pinzona.mikrotik

// Estado de las herramientas de la red del router.
data class EstadoHerramientas(
    val v7: Boolean,
    val redes: List<RedWifi>,
    val libres: List<EquipoLibre>,
    val reloj: Reloj,
    val noCompartir: Boolean,
    val pruebaGratis: Boolean,
    val pruebaMinutos: String,
    val horarioApagar: String?,
    val horarioPrender: String?,
    val dns: String,
    val archivos: List<Pair<String, String>>,
    // Hay un servidor de hotspot.
    val hayHotspot: Boolean = true,
    // El hotspot está apagado.
    val hotspotApagado: Boolean = false,
)
