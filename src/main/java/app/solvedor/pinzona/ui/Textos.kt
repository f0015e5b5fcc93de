package app.solvedor.pinzona.ui

/** El número con la palabra que le toca: "1 equipo", "3 equipos". */
fun cuenta(n: Int, uno: String, varios: String): String = "$n ${if (n == 1) uno else varios}"

/** El tiempo encendido de RouterOS ("4w1d07:12:33") en palabras: "29 días 7 h", "1 h 10 min". */
fun tiempoBonito(uptime: String): String {
    // When duracionRos cannot read the text, the raw uptime string is returned unchanged.
    val d = app.solvedor.pinzona.data.Monitoreo.duracionRos(uptime) ?: return uptime
    // With one day or more, minutes are dropped. For example, 29 days, 7 h and 12 min shows as "29
    // días 7 h".
    return if (d.toDays() > 0) "${cuenta(d.toDays().toInt(), "día", "días")} ${d.toHoursPart()} h" else app.solvedor.pinzona.data.Monitoreo.texto(d)
}

/** Bits por segundo en texto corto: "12.3 Mbps", "850 kbps", "0 bps". */
fun velocidad(bps: Long): String = when {
    // format uses the default locale, so the decimal mark can be a comma. 12_345_678 shows 12.3.
    bps >= 1_000_000 -> "%.1f Mbps".format(bps / 1_000_000.0)
    // Integer division, so 999_999 shows "999 kbps".
    bps >= 1_000 -> "${bps / 1_000} kbps"
    else -> "$bps bps"
}
