/*
 * Holds the plan-creation form as raw text fields and turns them into two RouterOS hotspot
 * commands: a user profile and one user on that profile. Every numeric field is read by keeping
 * only its digits and treating an empty result as 0. Derived properties turn the duration and
 * speeds into Winbox-style time, a suggested name and a rate-limit string, and comandos() combines
 * them. planFormDesde goes the other way, parsing a stored plan's rate-limit string and seconds
 * back into form fields.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.PlanRouter

/**
 * Immutable form state: each edit produces a copy, and every derived value below is recomputed on
 * each read.
 */
data class PlanForm(
    val nombre: String = "", val precio: String = "2,00", val precioBs: Boolean = false, val mon: Divisa = Dinero.principal,
    val equipos: String = "1", val subida: String = "2", val subidaKb: Boolean = false, val bajada: String = "5",
    val bajadaKb: Boolean = false, val corrido: Boolean = true, val d: String = "1", val h: String = "0", val m: String = "0",
    val s: String = "0", val datos: String = "", val datosGb: Boolean = true, val prefijo: String = "",
    val pin: Boolean = true, val largo: Int = 8, val soloNumeros: Boolean = true, val rafaga: Boolean = false,
    val rafagaSubida: String = "4", val rafagaBajada: String = "10", val rafagaSeg: String = "10",
    val macCookie: Boolean = true, val sinUso: String = "5", val vence: String = "", val venceDias: Boolean = false
) {
    /**
     * Each part keeps only its digits, so "1,5" reads as 15. For example d=1, h=2, m=0, s=30 gives
     * 86400+7200+30 = 93630.
     */
    val segundos: Long get() =
        d.filter { it.isDigit() }.toLongOrNull().let { dv -> (dv ?: 0L) * 86400 + h.filter(Char::isDigit).toLongOrNull().let { hv -> (hv ?: 0L) * 3600 } + m.filter(Char::isDigit).toLongOrNull().let { mv -> (mv ?: 0L) * 60 } + s.filter(Char::isDigit).toLongOrNull().let { sv -> (sv ?: 0L) } }
    // Segundos hasta caducar tras la primera conexión; 0 en tiempo corrido.
    val venceSeg: Long get() = if (corrido) 0L else (vence.filter(Char::isDigit).toLongOrNull() ?: 0L) * (if (venceDias) 86400L else 3600L)
    /**
     * Singular only when the number is exactly 1; "3" with venceDias false reads "3 horas".
     */
    val venceTexto: String get() { val n = vence.filter(Char::isDigit).toLongOrNull() ?: 0L; return "$n " + if (venceDias) (if (n==1L) "día" else "días") else (if (n==1L) "hora" else "horas") }
    /**
     * 93630 seconds gives dd=1 and r=7230, shown as "1d 02:00:30"; under one day only the hh:mm:ss
     * part appears.
     */
    val winbox: String get() { val t = segundos; val dd = t/86400; val r = t%86400; val hms = "%02d:%02d:%02d".format(r/3600, (r%3600)/60, r%60); return if (dd>0) "${dd}d $hms" else hms }
    /**
     * Cases are tried in order: 86400 is not two whole days, so it falls to "24 horas"; 172800
     * gives "2 días", 1800 gives "30 minutos", and 90 falls through to "00:01:30".
     */
    val sugerido: String get() { val t = segundos; return when {
        t <= 0 -> "Nuevo plan"
        t % 86400L == 0L && t >= 172800L -> "${t/86400L} días"
        t % 3600L == 0L -> "${t/3600L} " + if (t==3600L) "hora" else "horas"
        t % 60L == 0L && t < 3600L -> "${t/60L} " + if (t==60L) "minuto" else "minutos"
        else -> winbox
    } }
    /**
     * Both speeds at zero, including empty fields, mean no rate-limit and no burst handling.
     */
    val sinLimite: Boolean get() = (subida.filter(Char::isDigit).toLongOrNull() ?: 0L) == 0L && (bajada.filter(Char::isDigit).toLongOrNull() ?: 0L) == 0L
    /**
     * Returns a burst time whose product with the burst rate, divided by the threshold, reaches
     * the wanted seconds.
     */
    private fun tiempoRafaga(vel: String, kb: Boolean, raf: String): Long {
        // Segundos de ráfaga con el umbral al 75% de la velocidad sostenida.
        val umbralK = (vel.filter(Char::isDigit).toLongOrNull() ?: 0L) * 3 / 4 * (if (kb) 1L else 1000L)
        val rafK = (raf.filter(Char::isDigit).toLongOrNull() ?: 0L) * 1000L
        // With no threshold or burst rate, the wanted seconds are used unscaled, never below 1.
        if (umbralK <= 0L || rafK <= 0L) return (rafagaSeg.filter(Char::isDigit).toLongOrNull() ?: 0L).coerceAtLeast(1L)
        val deseado = (rafagaSeg.filter(Char::isDigit).toLongOrNull() ?: 0L).coerceIn(1L, 120L)
        // Ceiling division: wanting 10 s at 10 Mbps over a 3000 kbps threshold gives (100000 +
        // 2999) / 3000 = 34.
        val minimo = (deseado * rafK + umbralK - 1L) / umbralK
        return minimo.coerceIn(1L, 3600L)
    }
    // La ráfaga no sirve si su bajada no supera la bajada sostenida.
    val rafagaMal: Boolean get() {
        // No burst, or no limit at all, is never reported as a problem.
        if (!rafaga || sinLimite) return false
        val raf = rafagaBajada.filter(Char::isDigit).toLongOrNull() ?: 0L
        val sos = bajada.filter(Char::isDigit).toLongOrNull() ?: 0L
        // Both sides are in kbps: a burst of 10 Mbps against a sustained 5 Mbps gives 10000 ≤
        // 5000, so false; against "20000" kbps it is true.
        return raf * 1000L <= sos * (if (bajadaKb) 1L else 1000L)
    }
    val rafagaTexto: String get() = "Ejemplo con este plan: al abrir una página o empezar un video va a " +
        (rafagaBajada.filter(Char::isDigit).toLongOrNull() ?: 0L) + " Mbps unos " +
        (rafagaSeg.filter(Char::isDigit).toLongOrNull() ?: 0L) + " segundos y después baja a " +
        (bajada.filter(Char::isDigit).toLongOrNull() ?: 0L) + " " + (if (bajadaKb) "Kbps" else "Mbps") +
        ". Cuando el cliente deja de bajar fuerte, la ráfaga se recarga sola."
    /**
     * Burst speeds are always written in M, while the sustained speeds take k or M from their own
     * flags.
     */
    val rateLimit: String get() {
        if (sinLimite) return ""
        val sup = (subida.filter(Char::isDigit).toLongOrNull() ?: 0L).toString() + (if (subidaKb) "k" else "M")
        // Integer 3/4 of the upload, so "2" gives 1.
        val msup = (subida.filter(Char::isDigit).toLongOrNull() ?: 0L) * 3 / 4
        val base = "$sup/" + (bajada.filter(Char::isDigit).toLongOrNull() ?: 0L) + (if (bajadaKb) "k" else "M")
        // Con ráfaga: velocidad de ráfaga, umbral al 75% y tiempos de ráfaga.
        return if (!rafaga) base else base + " " + (rafagaSubida.filter(Char::isDigit).toLongOrNull() ?: 0L) + "M/" + (rafagaBajada.filter(Char::isDigit).toLongOrNull() ?: 0L) + "M " +
          "${msup}" + (if (subidaKb) "k" else "M") + "/" + ((bajada.filter(Char::isDigit).toLongOrNull() ?: 0L) * 3 / 4) + (if (bajadaKb) "k" else "M") + " " +
          tiempoRafaga(subida, subidaKb, rafagaSubida) + "/" + tiempoRafaga(bajada, bajadaKb, rafagaBajada)
    }
    /**
     * Profile line first, then user line, separated by a newline; both use the same name so the
     * user points at the profile.
     */
    fun comandos(): String {
        // A blank name falls back to the suggested one, so profile and user always share a
        // non-empty name.
        val nom = if (nombre.isBlank()) sugerido else nombre
        val perfil = buildString {
            append("/ip hotspot user profile add name=\"$nom\" rate-limit=\"${rateLimit}\"" +
              " shared-users=${equipos.filter(Char::isDigit).toLongOrNull() ?: 0L}")
            if (sinLimite) append(" (sin límite)")
            append(" idle-timeout=${sinUso.filter(Char::isDigit).toLongOrNull() ?: 0L}m")
            append(" add-mac-cookie=${if (macCookie) "yes" else "no"}")
            if (corrido) append(" on-login=\"(script de tiempo corrido: vence ${winbox} después de entrar)\"")
            else if (venceSeg > 0L) append(" on-login=\"(vence ${venceTexto} después de la primera conexión)\"")
        }
        val letras = "K7P3MX9QAZR"
        val digitos = "48271935069"
        // take returns the whole string when largo is longer, so the code never exceeds the chosen
        // string plus the prefix.
        val cod = prefijo + (if (soloNumeros) digitos else letras).take(largo)
        val ficha = buildString {
            append("/ip hotspot user add name=$cod password=$cod profile=\"$nom\"")
            // Sin tiempo corrido, el tiempo vendido va como límite de uso.
            if (!corrido) append(" limit-uptime=${winbox}")
            // The data cap is added only when positive, with the unit G or M from datosGb.
            if ((datos.filter(Char::isDigit).toLongOrNull() ?: 0L) > 0L) append(" limit-bytes-total=${datos.filter(Char::isDigit).toLongOrNull() ?: 0L}${if (datosGb) "G" else "M"}")
        }
        return perfil + "\n" + ficha
    }
}

/** Reconstruye el [PlanForm] a partir de un plan ya creado. */
fun planFormDesde(p: PlanRouter): PlanForm {
    /** "4000k" -> ("4000", true); "10" -> ("10", false). */
    fun parte(x: String): Pair<String, Boolean> {
        // Only leading digits count, so the M in "5M" is dropped and treated as Mbps; no digits
        // gives "0".
        val digitos = x.takeWhile(Char::isDigit)
        return (digitos.ifBlank { "0" }) to x.contains('k', ignoreCase = true)
    }

    /** "4000k" -> 4; "10" -> 10. Trunca a MB/s enteros. */
    fun mbps(x: String): Long {
        // A string without leading digits returns 0 at once.
        val n = x.takeWhile(Char::isDigit).toLongOrNull() ?: return 0L
        return if (x.contains('k', ignoreCase = true)) n / 1000 else n
    }

    // The first token of "2M/5M 4M/10M 1M/3M 40/34" is "2M/5M", giving ("2", false) here and ("5",
    // false) below; a token without a slash gives "0".
    val (subMb, subKb) = parte(p.velocidad.trim().substringBefore(' ').let {
        if (it.contains('/')) it.substringBefore('/') else "0"
    })
    val (bajMb, bajKb) = parte(p.velocidad.trim().substringBefore(' ').let {
        if (it.contains('/')) it.substringAfter('/') else "0"
    })
    // A plan with no stored seconds opens as one hour.
    val segundos = p.segundos ?: 3600L
    val partes = p.velocidad.trim().split(Regex("\\s+"))
    // A burst needs rate, burst rate, threshold and time tokens, with a slash in the burst token.
    val esRafaga = partes.size >= 4 && partes[1].contains('/')
    val rafagaSeg: Long = if (esRafaga) run {
        // Tiempo de ráfaga escalado por umbral / limit-at, ambos en kbps
        // (un umbral sin "k" se toma como Mbps).
        val quiereSegundos = partes[3].substringAfter('/').toLongOrNull() ?: 8L
        val umbral = partes[2].substringAfter('/').takeWhile { it.isDigit() }.toLongOrNull()?.let {
            if (partes[2].substringAfter('/').contains('k', true)) it else it * 1000
        } ?: 0L
        // This divisor is the burst download rate: for the example above, 34 × 3000 / 10000 = 10,
        // which gives back the 10 seconds entered originally.
        val limitAtKbps = mbps(partes[1].substringAfter('/')) * 1000
        if (limitAtKbps > 0L && umbral > 0L)
            (quiereSegundos * umbral / limitAtKbps).coerceAtLeast(1L)
        else quiereSegundos
    } else 10L
    // Fields not passed here, such as datos, sinUso and macCookie, keep their defaults. A missing
    // amount shows "0", and equipos without digits shows "1".
    return PlanForm(
        nombre = p.nombre,
        precio = p.monto?.let { Dinero.numero(it, p.moneda) } ?: "0",
        precioBs = p.enBs, mon = p.moneda,
        equipos = p.equipos.filter(Char::isDigit).ifBlank { "1" },
        subida = subMb, subidaKb = subKb, bajada = bajMb, bajadaKb = bajKb,
        corrido = p.corrido ?: true,
        d = (segundos / 86_400).toString(), h = (segundos % 86_400 / 3_600).toString(),
        m = (segundos % 3_600 / 60).toString(), s = (segundos % 60).toString(),
        prefijo = p.prefijo, largo = p.largo, soloNumeros = p.soloNumeros, pin = !p.conClave,
        rafaga = esRafaga,
        rafagaSubida = if (esRafaga) mbps(partes[1].substringBefore('/')).toString() else "4",
        rafagaBajada = if (esRafaga) mbps(partes[1].substringAfter('/')).toString() else "10",
        rafagaSeg = rafagaSeg.toString(),
        // El vencimiento (en segundos) se muestra en días si es exacto; si no, en horas redondeadas hacia arriba.
        vence = p.vence?.let { v ->
            if (v % 86_400 == 0L) (v / 86_400).toString()
            else ((v + 3_599) / 3_600).toString()
        } ?: "",
        venceDias = p.vence?.let { it % 86_400 == 0L } ?: false,
    )
}
