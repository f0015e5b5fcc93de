package app.solvedor.pinzona.data

/**
 * Plans with no limiteGb have no data cap; each allows one device unless set otherwise.
 */
data class Plan(
    val id: Int,
    val nombre: String,
    val minutos: Int,
    val tipo: TipoTiempo,
    val precioUsd: Double,
    val bajadaMb: Int,
    val subidaMb: Int,
    val dispositivos: Int = 1,
    /** Límite de datos del plan en GB; null si no tiene. */
    val limiteGb: Double? = null,
)
