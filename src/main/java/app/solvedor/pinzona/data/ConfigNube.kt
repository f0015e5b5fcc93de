package app.solvedor.pinzona.data

// ============================================================
// Modelos
// ============================================================
data class ConfigNube(
    val lanzamiento: Boolean,           // true = no se cobra aún (modo "lista")
    val precioMes: Double,              // USD / mes (referencial, se paga en Bs)
    val precioAnio: Double,             // USD / año
    val tasa: Double,                   // BCV (bolívares por USD)
    val diasPrueba: Int,
    val routersPro: Int,                // cuántos routers del plan PRO
    val metodos: List<MetodoPago>,
    val planes: List<PlanNube>,
    val whatsapp: String,               // para "¿Qué significa estar en lista?"
    val negocioMes: Double = 15.0,      // USD / mes — plan Negocio
    val negocioAnio: Double = 100.0,    // USD / año — plan Negocio
    val fichasBasica: Int = 50,         // tope de fichas del plan Básica
    val ultraMes: Double = 25.0,        // USD / mes — Pinzona Ultra
    val ultraAnio: Double = 220.0,      // USD / año — Pinzona Ultra
    val soporteWinbox: Boolean? = null, // true/false = fila global por defecto; null = sin fila
    val soporteSoloTunel: Boolean? = null, // PON tunnel-only: true = solo túnel, false = túnel+IP, null = sin fila
    val banner: BannerNube? = null,     // aviso global del servidor; null = no mostrar
    val cobroAuto: Boolean = false,     // true = las cotizaciones de pago salen solas (N dígitos)
    val cobroDigitos: Int = 6,          // cuántos dígitos únicos agrega admin.py
    val binanceAuto: Boolean = false,   // true = el menú Pago ofrece Pago con Binance
)
