package app.solvedor.pinzona.instalador

/** Ruta del menú de radio en RouterOS; NINGUNO si no hay. */
enum class TipoWifi(val ruta: String) {
    WIFI("/interface/wifi"),
    WIFIWAVE2("/interface/wifiwave2"),
    WIRELESS("/interface/wireless"),
    /**
     * Empty path, so check for NINGUNO before building any menu command.
     */
    NINGUNO("")
}
