package app.solvedor.pinzona.data

/**
 * Nube holds only nested data classes and keeps no state of its own.
 */
class Nube {

    /**
     * trad and tradIdioma default to null, so a message can be built without a translation.
     */
    data class MsgSoporte(
        val id: Int,
        val deSoporte: Boolean,
        val texto: String,
        val tipo: String?,
        val nombre: String?,
        val peso: Int,
        val hayArchivo: Boolean,
        val creado: String,
        val leido: Boolean,
        val trad: String? = null,
        val tradIdioma: String? = null
    )

    /**
     * retirado defaults to false when the caller leaves it out.
     */
    data class PagoBinance(
        val id: Int,
        val monto: Double,
        val moneda: String,
        val quien: String,
        val nota: String,
        val fecha: String,
        val retirado: Boolean = false
    )

    data class ReportePago(
        val aprobado: Boolean,
        val esperando: Boolean,
        val otroMonto: Boolean,
        val id: Int,
        val mensaje: String
    )

    data class WalletBinance(
        val nombre: String,
        val fin: String,
        val red: String,
        val min: Double
    )
}
