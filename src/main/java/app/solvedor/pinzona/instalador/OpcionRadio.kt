package app.solvedor.pinzona.instalador

/** Una opción de hotspot para una radio. */
data class OpcionRadio(
    val radio: Radio,
    val prendida: Boolean = true,
    val ssid: String = "",
    val canal: Int = 0,
)
