/*
 * Each currency has a lookup tag, code, display name, country tag and decimal count; OTRA reads
 * its code, name and decimals from Dinero on every access.
 */
package app.solvedor.pinzona.data

/** Las 4 divisas fijas más una "Otra" con código/nombre/decimales elegidos por el usuario. */
enum class Divisa(val marca: String, private val cod: String, private val nom: String,
                  val pais: String, private val dec: Int) {
    USD("usd", "USD", "Dólares", "", 2),
    VES("bs", "VES", "Bolívares", "VE", 2),
    COP("cop", "COP", "Pesos colombianos", "CO", 0),
    MXN("mxn", "MXN", "Pesos mexicanos", "MX", 2),
    OTRA("otra", "", "", "OT", 2);

    /**
     * A blank user code falls back to "OTRA".
     */
    val codigo: String get() = if (this == OTRA) Dinero.otraCodigo.ifBlank { "OTRA" } else cod
    val nombre: String get() = if (this == OTRA) Dinero.otraNombre.ifBlank { tr("Otra moneda") } else tr(nom)
    val decimales: Int get() = if (this == OTRA) Dinero.otraDecimales else dec

    companion object {
        /**
         * Input is trimmed and lowercased first, so " USD " finds USD; null or unknown input
         * returns null.
         */
        fun deMarca(m: String?) = entries.find { it.marca == m?.trim()?.lowercase() }
    }
}
