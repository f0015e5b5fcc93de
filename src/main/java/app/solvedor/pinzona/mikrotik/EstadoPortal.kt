package app.solvedor.pinzona.mikrotik

// Lo que Pinzona sabe del portal cautivo de la red.
//
// perfiles: los perfiles que usa el hotspot.
// anterior: el portal que Pinzona reemplazó, si quedó guardado, para volver a él.
data class EstadoPortal(
    val version: String,
    val v7: Boolean,
    val instalado: Boolean,
    val perfiles: List<PerfilPortal>,
    val anterior: Map<String, String>,
) {
    // Está en uso el portal de Pinzona en todos los perfiles.
    val activo get() = perfiles.isNotEmpty() &&
        perfiles.all { it.carpeta.endsWith("pinzona-portal") }

    // Hay un portal anterior guardado y algún perfil usa el de Pinzona.
    val puedeVolver get() = anterior.isNotEmpty() &&
        perfiles.any { it.carpeta.endsWith("pinzona-portal") }
}
