package app.solvedor.pinzona.data

/**
 * UN PLAN en el router.
 */
data class PlanRouter(
    val nombre: String,
    val bonito: String,
    val monto: Double?,
    val enBs: Boolean,
    val corrido: Boolean?,
    val segundos: Long?,
    val velocidad: String,
    val equipos: String,
    val origen: String,
    /** Tamaño del código según la config del perfil. */
    val largo: Int = 8,
    val soloNumeros: Boolean = true,
    val prefijo: String = "",
    /** Vencimiento del plan. null si el plan no vence. */
    val vence: Long? = null,
    val divisa: app.solvedor.pinzona.data.Divisa? = null,
    val conClave: Boolean = false,
) {
    /**
     * An explicit divisa always wins; enBs only chooses between VES and USD when divisa is null.
     */
    val moneda: app.solvedor.pinzona.data.Divisa
        get() = divisa ?: if (enBs) app.solvedor.pinzona.data.Divisa.VES else app.solvedor.pinzona.data.Divisa.USD
    /**
     * Null when monto is null; otherwise the amount converted from moneda to USD.
     */
    val usd: Double?
        get() = monto?.let { Dinero.convertir(it, moneda, app.solvedor.pinzona.data.Divisa.USD) }
    val bs: Double?
        get() = monto?.let { Dinero.convertir(it, moneda, app.solvedor.pinzona.data.Divisa.VES) }
    /**
     * At most one entry, keyed by the plan's own currency and holding the unconverted amount;
     * empty when monto is null.
     */
    val montos: Map<app.solvedor.pinzona.data.Divisa, Double>
        get() = monto?.let { mapOf(moneda to it) } ?: emptyMap()
}
