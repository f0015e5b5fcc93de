package app.solvedor.pinzona.data

/**
 * UNA PLANTILLA de impresión: elige CUÁNTO se gasta en la cinta.
 */
enum class Plantilla(val titulo: String, val ayuda: String) {
    /**
     * Titles and help texts go through tr when the enum is first loaded.
     */
    MINIMA(tr("Mínima"), tr("Negocio, código y tiempo. Gasta muy poco papel")),
    CLASICA(tr("Clásica"), tr("Código, QR, precio y datos")),
    QR_GRANDE(tr("QR grande"), tr("Para que el cliente escanee y entre"));
}
