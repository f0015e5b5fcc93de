package app.solvedor.pinzona.data

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Estado comercial de la cuenta.
 */
data class EstadoCuenta(
    val nivel: String,
    val motivo: String,
    val proHasta: String?,      // fecha ISO de vencimiento
    val diasRestantes: Int,
    val maxRouters: Int,        // cuántos routers podés guardar
    val lanzamiento: Boolean,   // habilitado por promo de lanzamiento
    // ── Plan de la cuenta
    val plan: String = if (nivel == "pro") "pro" else "basica",   // basica | pro | negocio
    val maxTelefonos: Int = 1,
    val maxVendedores: Int = -1,
    val fichasMes: Int = -1,        // cupo mensual de fichas
    val fichasUsadas: Int = 0,      // fichas usadas en el mes en curso
    val pruebaDisponible: Boolean = false,
    val fundador: Boolean = false,
    val precioAnioPro: Double = 0.0,        // tarifa anual del PRO
    val revisado: Long = System.currentTimeMillis(),
    val planNombre: String = "",
    val avisoPlan: String = "",
    val planId: String = ""
) {
    companion object {
        const val DIAS_SIN_INTERNET = 15   // si no se vuelve a conectar → Modo Básica
        const val DIAS_GRACIA       = 5    // días de "período de gracia" tras vencer PRO

        /**
         * 86,400,000 ms in one day.
         */
        private const val DIA = 24L * 60L * 60L * 1000L
    }

    /** Días desde la última revisión de la cuenta. */
    val diasSinRevisar: Int get() {
        // If revisado lies in the future, the gap is clamped to 0, so diasSinRevisar is never
        // negative.
        val ms = (System.currentTimeMillis() - revisado).coerceAtLeast(0)
        // Integer division drops partial days: 14.9 days counts as 14, so faltaRevisar only turns
        // on after a full 15 days.
        return (ms / DIA).toInt()
    }

    /**
     * “Falta revisar”: la última revisión fue hace DIAS_SIN_INTERNET días o más y
     * el cliente aún se muestra como PRO → se trata como Modo Básica hasta
     * tener internet y revalidar.
     */
    val faltaRevisar: Boolean get() = nivel == "pro" && diasSinRevisar >= DIAS_SIN_INTERNET

    /** Fecha de vencimiento como LocalDateTime (maneja ISO con 'T' o espacio, y solo-fecha). */
    private val hasta: LocalDateTime? get() {
        val raw = proHasta ?: return null
        return runCatching {
            // Turns "yyyy-MM-dd HH:mm:ss" into ISO form and keeps only the first 19 characters,
            // dropping fractions or time zone.
            val norm = raw.trim().replace(' ', 'T').take(19)
            LocalDateTime.parse(norm)
        }.getOrElse {
            // Date-only fallback: it expires at the start of that day. If this parse also fails,
            // hasta is null and neither pasoFecha nor vencido turns on.
            runCatching { LocalDate.parse(raw.trim().take(10)).atStartOfDay() }.getOrNull()
        }
    }

    /** La fecha de vencimiento ya pasó. */
    val pasoFecha: Boolean get() = hasta?.isBefore(LocalDateTime.now()) ?: false

    /** En período de gracia: ya pasó la fecha pero todavía no dan de baja. */
    val enGracia: Boolean get() = nivel == "pro" && pasoFecha && !vencido

    /** Venció el plan (pasó la fecha + días de gracia). */
    val vencido: Boolean get() = hasta?.plusDays(DIAS_GRACIA.toLong())?.isBefore(LocalDateTime.now()) ?: false

    /**
     * Días enteros hasta el vencimiento (negativo si ya pasó); null si no hay
     * fecha o no se puede leer.
     */
    val diasParaVencer: Int? get() = hasta?.let {
        // toDays truncates toward zero: 23 hours left or 23 hours past both give 0.
        java.time.Duration.between(LocalDateTime.now(), it).toDays().toInt()
    }

    // ── Acceso al PRO
    // PRO activo SOLO si el nivel es "pro", el plan no está vencido y NO falta
    // revisar (>=15 días sin conexión). Si no, Modo Básica hasta dar internet
    // y revalidar.
    val esPro: Boolean get() =
        nivel == "pro" && !vencido && !faltaRevisar

    /** Plan Negocio activo. */
    val esNegocio: Boolean get() = esPro && plan == "negocio"

    /**
     * Nombre del plan visible en la insignia de las pantallas. Usa planNombre
     * si el plan PRO lo trae; si no, el nombre genérico del plan.
     */
    val nombrePlan: String get() = when {
        // planNombre also goes through tr before it is put into the template.
        esPro && planNombre.isNotBlank() -> tr("PinZona {0}", tr(planNombre))
        else -> when (if (!esPro) "basica" else plan) {
            "negocio" -> tr("PinZona Negocio")
            "pro"     -> tr("PinZona Pro")
            else      -> tr("Plan Básico")
        }
    }

    // ── Insignia de las pantallas = el nombre del plan
    val conInsignia: Boolean get() = esPro && motivo != "lanzamiento"
}
