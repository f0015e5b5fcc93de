package app.solvedor.pinzona.instalador

/** Lo leído de un router. */
data class Equipo(
    val ip: String,
    val usuario: String,
    val identidad: String,
    val modelo: String,
    val version: String,
    val v7: Boolean,
    val puertos: List<String>,
    val tipoWifi: TipoWifi,
    val radios: List<Radio>,
    val enFlash: Boolean,
    val redesOcupadas: Set<Int>,
    val fichas: Int,
    val hotspots: List<String>,
    val avisos: List<String>,
    /** Puerto de la API con el que se abrió. */
    val puerto: Int = 8728,
    /** Número de serie, vacío si no se conoce. */
    val serial: String = "",
    val modoHome: Boolean = false,
) {
    /** Tiene fichas o algún hotspot. */
    val usado: Boolean get() = fichas > 0 || hotspots.isNotEmpty()
}
