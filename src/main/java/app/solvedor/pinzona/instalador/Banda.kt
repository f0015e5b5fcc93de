package app.solvedor.pinzona.instalador

/**
 * Banda de operación de una radio Wi-Fi.
 */
enum class Banda(val texto: String) {
    /**
     * texto is the label shown for the band, with a decimal comma.
     */
    B24("2,4 GHz"),
    B5("5 GHz"),
}
