package app.solvedor.pinzona.mikrotik

/** Estado e identidad del router. */
data class InfoRouter(
    val identidad: String,
    val modelo: String,
    val version: String,
    val cpu: Int,
    val memLibreMb: Int,
    val memTotalMb: Int,
    val encendido: String,  // uptime
    val hora: String,
    val zona: String,
)
