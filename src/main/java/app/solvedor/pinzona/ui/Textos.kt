package app.solvedor.pinzona.ui

/** El número con la palabra que le toca: "1 equipo", "3 equipos". */
fun cuenta(n: Int, uno: String, varios: String): String = "$n ${if (n == 1) uno else varios}"

/** Bits por segundo en texto corto: "12.3 Mbps", "850 kbps", "0 bps". */
fun velocidad(bps: Long): String = when {
    bps >= 1_000_000 -> "%.1f Mbps".format(bps / 1_000_000.0)
    bps >= 1_000 -> "${bps / 1_000} kbps"
    else -> "$bps bps"
}
