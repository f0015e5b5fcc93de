package app.solvedor.pinzona.data

/**
 * Payment quote; montoUsdt is meaningful only when binance is true, otherwise it stays 0.0.
 */
data class Cotizacion(
    val montoBs: Double,
    val montoUsd: Double,
    val tasa: Double,
    val segundos: Int,
    val auto: Boolean,                  // true = el motor lo verifica solo
    val digitos: Int,                   // N dígitos únicos que añadió admin.py
    val montoUsdt: Double = 0.0,        // USDT a pagar (solo si binance = true)
    val binance: Boolean = false,       // true = la cotización es de Pago con Binance
)
