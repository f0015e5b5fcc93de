package app.solvedor.pinzona.instalador

/** Red wifi vecina: SSID, frecuencia en MHz y señal en dBm. */
data class Vecina(val ssid: String, val mhz: Int, val dbm: Int)
