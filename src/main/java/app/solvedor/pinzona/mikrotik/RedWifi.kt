package app.solvedor.pinzona.mikrotik

/** Interfaz WiFi del MikroTik. */
data class RedWifi(
    val id: String,
    val nombre: String,
    val ssid: String,
    val banda: String,
    val apagada: Boolean,
    val v7: Boolean,
    val perfilSeguridad: String = "",
)
