package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.PlanRouter

/** Reconstruye el [PlanForm] a partir de un plan ya creado. */
fun planFormDesde(p: PlanRouter): PlanForm {
    /** "4000k" -> ("4000", true); "10" -> ("10", false). */
    fun parte(x: String): Pair<String, Boolean> {
        // Only the leading digits count, so "4000k" gives "4000" and a value with no leading digit
        // gives "0"; a 'k' anywhere marks it as kilo.
        val digitos = x.takeWhile(Char::isDigit)
        return (digitos.ifBlank { "0" }) to x.contains('k', ignoreCase = true)
    }

    /** "4000k" -> 4; "10" -> 10. Trunca a MB/s enteros. */
    fun mbps(x: String): Long {
        // Integer division truncates, so "1500k" gives 1 and anything not starting with a digit
        // gives 0.
        val n = x.takeWhile(Char::isDigit).toLongOrNull() ?: return 0L
        return if (x.contains('k', ignoreCase = true)) n / 1000 else n
    }

    // The first token of velocidad is read as "upload/download"; without a '/' both sides become
    // "0".
    val (subMb, subKb) = parte(p.velocidad.trim().substringBefore(' ').let {
        if (it.contains('/')) it.substringBefore('/') else "0"
    })
    val (bajMb, bajKb) = parte(p.velocidad.trim().substringBefore(' ').let {
        if (it.contains('/')) it.substringAfter('/') else "0"
    })
    // A plan without segundos is shown as one hour.
    val segundos = p.segundos ?: 3600L
    val partes = p.velocidad.trim().split(Regex("\\s+"))
    // Burst needs at least four space-separated tokens, and the second one must contain '/'.
    val esRafaga = partes.size >= 4 && partes[1].contains('/')
    val rafagaSeg: Long = if (esRafaga) run {
        // Tiempo de ráfaga escalado por umbral / limit-at, ambos en kbps
        // (un umbral sin "k" se toma como Mbps).
        val quiereSegundos = partes[3].substringAfter('/').toLongOrNull() ?: 8L
        // Example: "/3000k" stays 3000 kbps, and "/3" becomes 3000.
        val umbral = partes[2].substringAfter('/').takeWhile { it.isDigit() }.toLongOrNull()?.let {
            if (partes[2].substringAfter('/').contains('k', true)) it else it * 1000
        } ?: 0L
        val limitAtKbps = mbps(partes[1].substringAfter('/')) * 1000
        // Example: 8 s wanted, threshold 3000 kbps, limit-at 4000 kbps gives 8 * 3000 / 4000 = 6
        // s. The result is never below 1, and it falls back to the raw seconds when either value
        // is zero.
        if (limitAtKbps > 0L && umbral > 0L)
            (quiereSegundos * umbral / limitAtKbps).coerceAtLeast(1L)
        else quiereSegundos
    } else 10L
    // Example: 90061 s splits into 1 day, 1 h, 1 min and 1 s.
    return PlanForm(
        nombre = p.nombre,
        monto = p.monto?.let { Dinero.numero(it, p.moneda) } ?: "0",
        enBs = p.enBs, moneda = p.moneda,
        equipos = p.equipos.filter(Char::isDigit).ifBlank { "1" },
        subMb = subMb, subKb = subKb, bajMb = bajMb, bajKb = bajKb,
        corrido = p.corrido ?: true,
        dias = (segundos / 86_400).toString(), horas = (segundos % 86_400 / 3_600).toString(),
        minutos = (segundos % 3_600 / 60).toString(), segs = (segundos % 60).toString(),
        prefijo = p.prefijo, largo = p.largo, soloNumeros = p.soloNumeros, unSoloUso = !p.conClave,
        esRafaga = esRafaga,
        ratSubMb = if (esRafaga) mbps(partes[1].substringBefore('/')).toString() else "4",
        ratBajMb = if (esRafaga) mbps(partes[1].substringAfter('/')).toString() else "10",
        ratSeg = rafagaSeg.toString(),
        // El vencimiento (en segundos) se muestra en días si es exacto; si no, en horas redondeadas hacia arriba.
        venceValor = p.vence?.let { v ->
            if (v % 86_400 == 0L) (v / 86_400).toString()
            else ((v + 3_599) / 3_600).toString()
        } ?: "",
        venceEnDias = p.vence?.let { it % 86_400 == 0L } ?: false,
    )
}
