package app.solvedor.pinzona.data

/**
 * ¿En qué moneda se muestran los totales?
 * - AMBAS: todas las monedas del negocio juntas.
 * - PRINCIPAL / SEGUNDA: solo la moneda principal o solo la segunda.
 * - USD / BS: solo dólares o solo bolívares.
 */
enum class Moneda(val titulo: String) {
    AMBAS(tr("$ y Bs")),
    USD(tr("Solo $")),
    BS(tr("Solo Bs")),
    PRINCIPAL(tr("Solo la principal")),
    SEGUNDA(tr("Solo la segunda"));

    /** Nombre legible de la opción, con las monedas que el negocio tiene cargadas. */
    val nombre: String
        get() = when (this) {
            AMBAS -> Dinero.monedas.joinToString(" y ") { Dinero.simbolo(it) }
            PRINCIPAL -> tr("Solo ") + Dinero.simbolo(Dinero.principal)
            // With no second currency this falls back to the fixed title.
            SEGUNDA -> Dinero.segunda?.let { tr("Solo ") + Dinero.simbolo(it) } ?: tr("Solo la segunda")
            else -> titulo
        }

    /** Formatea un mapa de totales (cobrado en cada divisa) desde esta opción.
     *  null = no hay montos o esta opción no aplica a estos totales. */
    fun texto(montos: Map<Divisa, Double>): String? {
        // An empty map yields null for every option.
        if (montos.isEmpty()) return null

        fun una(d: Divisa?): String? {
            d ?: return null
            // Null when the totals can't be given in this currency.
            val v = Dinero.en(montos, d) ?: return null
            return Dinero.fmt(v, d)
        }

        return when (this) {
            AMBAS -> Dinero.texto(montos)
            PRINCIPAL -> una(Dinero.principal)
            // With no second currency, or no amount for it, this shows the principal instead of
            // returning null.
            SEGUNDA -> una(Dinero.segunda) ?: una(Dinero.principal)
            USD -> una(Divisa.USD)
            BS -> una(Divisa.VES)
        }
    }

    companion object {
        /** Opciones útiles según el negocio: sin segunda moneda, solo la principal. */
        val opciones: List<Moneda>
            get() = if (Dinero.segunda == null) listOf(PRINCIPAL) else listOf(AMBAS, PRINCIPAL, SEGUNDA)

        /** Lleva una opción guardada a la opción actual que significa lo mismo. */
        fun actual(m: Moneda): Moneda = when (m) {
            // A saved USD or BS choice becomes PRINCIPAL or SEGUNDA when the business uses that
            // currency, so it still shows in opciones. Otherwise it stays as it was.
            USD -> if (Dinero.principal == Divisa.USD) PRINCIPAL
                else if (Dinero.segunda == Divisa.USD) SEGUNDA else m
            BS -> if (Dinero.principal == Divisa.VES) PRINCIPAL
                else if (Dinero.segunda == Divisa.VES) SEGUNDA else m
            // Without a second currency only PRINCIPAL is offered, so AMBAS maps to it.
            AMBAS -> if (Dinero.segunda == null) PRINCIPAL else m
            else -> m
        }
    }
}
