package app.solvedor.pinzona.data

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Las dos monedas que se manejan (principal y segunda) y sus tasas por 1 USD, guardadas en SharedPreferences. */
object Dinero {
    var principal by mutableStateOf(Divisa.USD); private set   // la que se muestra primero
    var segunda by mutableStateOf<Divisa?>(Divisa.VES); private set // la de abajo; null = solo una moneda
    var tasa by mutableDoubleStateOf(0.0)              // Bs por 1 USD
    var tasaCop by mutableDoubleStateOf(0.0)           // COP por 1 USD
    var tasaMxn by mutableDoubleStateOf(0.0)           // MXN por 1 USD
    var tasaOtra by mutableDoubleStateOf(0.0)          // unidad de OTRA por 1 USD, la escribe el usuario
        private set
    var otraNombre by mutableStateOf(""); private set  // nombre de la libre ("euros")
    var otraSimbolo by mutableStateOf(""); private set // símbolo o código corto ("€", "S/.")
    var otraCodigo by mutableStateOf(""); private set  // código de hasta 3 letras
    var otraDecimales by mutableStateOf(2); private set
    val hayOtra get() = otraNombre.isNotBlank() || otraCodigo.isNotBlank()
    var fuente by mutableStateOf("Mi tasa")            // nombre de la fuente de la tasa
    var auto by mutableStateOf(setOf<Divisa>()); private set // monedas con tasa sola (hoy solo VES)
    var origen by mutableStateOf(mapOf<Divisa, String>()); private set // dónde tomamos cada tasa auto
    var vesAutoAqui = true
    // fuente del VES auto: "binance" (por defecto) o "bcv"
    var fuenteVes by mutableStateOf("binance"); private set
    private var prefs: SharedPreferences? = null

    private val simVe = DecimalFormatSymbols(Locale("es", "VE")).apply {
        groupingSeparator = '.'
        decimalSeparator = ','
    }
    private val simMx = DecimalFormatSymbols(Locale("es", "MX")).apply {
        groupingSeparator = ','
        decimalSeparator = '.'
    }

    fun init(p: SharedPreferences) {
        prefs = p
        tasa = p.getFloat("tasa", 0f).toDouble()
        tasaCop = p.getFloat("tasaCop", 0f).toDouble()
        tasaMxn = p.getFloat("tasaMxn", 0f).toDouble()
        tasaOtra = p.getFloat("tasaOtra", 0f).toDouble()
        otraNombre = p.getString("otraNombre", "") ?: ""
        otraSimbolo = p.getString("otraSimbolo", "") ?: ""
        otraCodigo = p.getString("otraCodigo", "") ?: ""
        otraDecimales = p.getInt("otraDecimales", 2).coerceIn(0, 3)
        // OTRA solo vale si tiene nombre o código
        fun valida(d: Divisa?) = d?.takeIf { it != Divisa.OTRA || hayOtra }
        // `principalBs` es la llave vieja: se usa solo si falta `monPrincipal` o `monSegunda`.
        val bs = p.getBoolean("principalBs", false)
        val m = p.getString("monPrincipal", null)
        // A principal mark that cannot be read, or OTRA with neither name nor code, falls back to
        // USD.
        principal = if (m == null) (if (bs) Divisa.VES else Divisa.USD) else valida(Divisa.deMarca(m)) ?: Divisa.USD
        val s = p.getString("monSegunda", null)
        // When "monSegunda" is missing, the legacy "principalBs" flag chooses the pair: VES over
        // USD if true, otherwise USD over VES. An empty string stores "no second currency" and is
        // kept apart from a missing key. The takeIf then drops a second that equals the principal.
        segunda = (if (s == null) (if (bs) Divisa.USD else Divisa.VES) else if (s == "") null else valida(Divisa.deMarca(s)))
            ?.takeIf { it != principal }
        auto = (p.getString("monAuto", "") ?: "").split(',').mapNotNull { Divisa.deMarca(it) }
            .filter { tieneAuto(it) }.toSet()
        fuente = p.getString("fuenteTasa", "Mi tasa")!!
        fuenteVes = p.getString("fuenteVes", "binance").takeIf { it == "bcv" } ?: "binance"
    }

    /** Guarda la tasa de Bs; si `bs` cambia, pasa Bs a principal (o vuelve a USD) y reacomoda la segunda. */
    fun guardar(nuevaTasa: Double, bs: Boolean) {
        tasa = nuevaTasa
        if (bs != (principal == Divisa.VES)) {
            // Making VES the principal: if VES was the second currency, the old principal takes
            // its place, so the two never match.
            if (bs) { segunda = if (segunda == Divisa.VES) principal else segunda; principal = Divisa.VES }
            else { principal = Divisa.USD; if (segunda == Divisa.USD) segunda = Divisa.VES }
        }
        // "principalBs" is still written alongside the newer keys, so the legacy fallback in init
        // stays consistent.
        prefs?.edit()?.putFloat("tasa", nuevaTasa.toFloat())?.putBoolean("principalBs", bs)
            ?.putString("monPrincipal", principal.marca)?.putString("monSegunda", segunda?.marca ?: "")?.apply()
    }

    fun configurar(p: Divisa, s: Divisa?, tasaVes: Double = 0.0, tasaCop: Double = 0.0, tasaMxn: Double = 0.0, autoNuevo: Set<Divisa>? = null, tasaOtra: Double = 0.0, fuenteVesNueva: String? = null) {
        if (fuenteVesNueva != null) { fuenteVes = if (fuenteVesNueva == "bcv") "bcv" else "binance"; prefs?.edit()?.putString("fuenteVes", fuenteVes)?.apply() }
        // OTRA without a name or code cannot be shown, so USD is used instead.
        principal = if (p == Divisa.OTRA && !hayOtra) Divisa.USD else p          // sin nombre ni código no hay libre
        segunda = s?.takeIf { it != principal && (it != Divisa.OTRA || hayOtra) }
        // A rate of 0 or less means "leave it unchanged", which is why the defaults keep the
        // current rates.
        if (tasaVes > 0.0) tasa = tasaVes
        if (tasaCop > 0.0) this.tasaCop = tasaCop
        if (tasaMxn > 0.0) this.tasaMxn = tasaMxn
        if (tasaOtra > 0.0) this.tasaOtra = tasaOtra
        // Only currencies that allow an automatic rate are kept, which today means VES only.
        if (autoNuevo != null) auto = autoNuevo.filter { tieneAuto(it) }.toSet()
        prefs?.edit()?.putFloat("tasa", tasa.toFloat())?.putFloat("tasaCop", this.tasaCop.toFloat())
            ?.putFloat("tasaMxn", this.tasaMxn.toFloat())?.putFloat("tasaOtra", this.tasaOtra.toFloat())
            ?.putBoolean("principalBs", principal == Divisa.VES)
            ?.putString("monPrincipal", principal.marca)?.putString("monSegunda", segunda?.marca ?: "")
            ?.putString("monAuto", auto.joinToString(",") { it.marca })?.apply()
    }

    /** Configura la moneda libre: nombre (hasta 30), símbolo (hasta 5), código (hasta 3 letras) y
     *  decimales (0 a 3). */
    fun configurarOtra(nombre: String, simbolo: String, codigo: String, decimales: Int) {
        otraNombre = nombre.trim().take(30)
        otraSimbolo = simbolo.trim().take(5)
        // The code keeps letters only and is uppercased, so "s/1x" becomes "SX".
        otraCodigo = codigo.trim().uppercase().filter(Char::isLetter).take(3)
        otraDecimales = decimales.coerceIn(0, 3)
        prefs?.edit()
            ?.putString("otraNombre", otraNombre)
            ?.putString("otraSimbolo", otraSimbolo)
            ?.putString("otraCodigo", otraCodigo)
            ?.putInt("otraDecimales", otraDecimales)?.apply()
    }

    /** Cuántas unidades de `d` por 1 USD (0.0 = todavía sin tasa, no se puede convertir). */
    fun tasaDe(d: Divisa): Double = when (d) {
        Divisa.USD -> 1.0
        Divisa.VES -> tasa
        Divisa.COP -> tasaCop
        Divisa.MXN -> tasaMxn
        Divisa.OTRA -> tasaOtra
    }
    private fun ponerTasa(d: Divisa, v: Double) { when (d) {
        // This returns before saving, so the key choice below never sees USD or OTRA; its else
        // branch can only mean MXN.
        Divisa.USD, Divisa.OTRA -> return                                  // USD es siempre 1; OTRA la escribe el usuario
        Divisa.VES -> tasa = v; Divisa.COP -> tasaCop = v; Divisa.MXN -> tasaMxn = v
    }; prefs?.edit()?.putFloat(when (d) {
        Divisa.VES -> "tasa"; Divisa.COP -> "tasaCop"; else -> "tasaMxn"
    }, v.toFloat())?.apply() }

    val monedas: List<Divisa> get() = listOfNotNull(principal, segunda)
    /**
     * This is true only when every shown currency has a positive rate. USD always counts because
     * its rate is fixed at 1.
     */
    val hayTasa get() = monedas.all { tasaDe(it) > 0 }
    val principalBs get() = principal == Divisa.VES

    /** Cuánto vale `v` de `de` expresado en `a` (divide por la tasa de origen, multiplica por la de destino).
     *  null si falta alguna tasa. */
    fun convertir(v: Double, de: Divisa, a: Divisa): Double? {
        // This returns early, so converting a currency to itself works even when it has no rate.
        if (de == a) return v
        val td = tasaDe(de); val ta = tasaDe(a)
        // The conversion goes through USD. For example, 100 Bs at a VES rate of 40 and a COP rate
        // of 4000 gives 100 / 40 * 4000 = 10000 COP. A rate of 0 means "no rate yet", so null is
        // returned instead of dividing by zero.
        return if (td > 0 && ta > 0) v / td * ta else null
    }
    fun aBs(usd: Double) = usd * tasa                  // Bs por `usd`
    fun aUsd(bs: Double) = if (tasa > 0) bs / tasa else 0.0

    // País para el FORMATO de números: de las dos, la primera que no es USD; si no hay, "VE".
    val pais get() = monedas.firstOrNull { it != Divisa.USD }?.pais ?: "VE"

    /** El número con los decimales de `d`, con los separadores de MX o, si no, los de VE. */
    fun numero(v: Double, d: Divisa, pais: String = this.pais): String {
        // The number of decimal places comes from the currency. For example, with 2 decimals and
        // VE symbols, 1234.5 formats as "1.234,50". HALF_UP rounds 0.125 to 0.13.
        val f = DecimalFormat(
            "#,##0" + (if (d.decimales > 0) "." + "0".repeat(d.decimales) else ""),
            if (pais == "MX") simMx else simVe
        ).apply { roundingMode = RoundingMode.HALF_UP }
        return f.format(v)
    }

    fun fmt(v: Double, d: Divisa, pais: String = this.pais): String {
        val n = numero(v, d, pais)
        return when (d) {
            Divisa.USD -> if (pais == "VE") "$n \$" else if (pais == "MX") "US\$$n" else "US\$ $n"
            Divisa.VES -> "$n Bs"
            Divisa.COP -> if (pais == "CO") "\$ $n" else "$n COP"
            Divisa.MXN -> if (pais == "MX") "\$$n" else "$n MXN"
            Divisa.OTRA -> if (otraSimbolo.isNotBlank()) "$otraSimbolo $n" else "$n ${d.codigo}"
        }
    }

    fun simbolo(d: Divisa, pais: String = this.pais): String = when (d) {
        Divisa.USD -> if (pais == "VE") "\$" else "US\$"
        Divisa.VES -> "Bs"
        Divisa.COP -> if (pais == "CO") "\$" else "COP"
        Divisa.MXN -> if (pais == "MX") "\$" else "MXN"
        Divisa.OTRA -> otraSimbolo.ifBlank { d.codigo }
    }

    // leer lo que el usuario teclea: acepta tanto el punto de miles "4.500,10", la coma de miles "4,500.10"
    // como el "4500.10" o el "4500,10" sin miles; y en MX solo coma = miles (no decimales).
    fun leerNumero(t: String): Double? {
        val s = t.trim().replace(" ", "")
        if (s.isEmpty()) return null
        val c = s.lastIndexOf(','); val p = s.lastIndexOf('.')
        val limpio = when {
            // When both separators are present, the later one is the decimal separator. For
            // example, "4.500,10" gives 4500.10 and "4,500.10" also gives 4500.10.
            c >= 0 && p >= 0 -> if (c > p) s.replace(".", "").replace(',', '.') else s.replace(",", "")
            // With only one kind of separator, the country decides how to read it. In MX a comma
            // is always thousands, so "4,5" reads as 45. In CO the dot is thousands, and
            // everywhere else a lone comma is taken as decimal.
            pais == "MX" -> s.replace(",", "")              // en MX la coma suelta es miles, no decimales
            pais == "CO" -> s.replace(".", "").replace(',', '.')
            else -> s.replace(',', '.')
        }
        return limpio.toDoubleOrNull()
    }

    // Tasa tecleada: el último punto o coma separa los decimales, salvo que le sigan 3 dígitos y antes
    // haya de 1 a 3 sin 0 inicial ("5.000" = 5000): entonces es separador de miles.
    fun leerTasa(t: String): Double? {
        val s = t.trim().replace(" ", "")
        val cut = s.indexOfLast { it == '.' || it == ',' }
        if (cut < 0) return s.toDoubleOrNull()
        // Every earlier separator is dropped, so "1.234.567,8" becomes 1234567.8.
        val entero = s.substring(0, cut).replace(".", "").replace(",", "")
        val decimal = s.substring(cut + 1)
        // Three digits after the last separator, with 1 to 3 digits before it not starting with 0,
        // count as grouping.
        // So "5.000" gives 5000, but "12345.678" gives 12345.678, "0.925" gives 0.925 and "5.00" gives 5.0.
        val agrupado = decimal.length == 3 && entero.length in 1..3 && !entero.startsWith("0")
        return (if (agrupado) entero + decimal else "$entero.$decimal").toDoubleOrNull()
    }

    /**
     * Rates are always formatted with VES decimals, using the currency's own country, or the
     * current country when it has none.
     */
    fun textoTasa(v: Double, d: Divisa): String = numero(v, Divisa.VES, d.pais.ifBlank { pais })

    /** El monto de una moneda desde un conjunto de saldos: directo si lo hay; si no, se convierte del
     *  que sí haya por su tasa. null si no hay monto de esa moneda ni se puede convertir desde ninguno. */
    fun en(montos: Map<Divisa, Double>, d: Divisa): Double? = montos[d] ?: montos.firstNotNullOfOrNull { (m, v) -> convertir(v, m, d) }

    /** Texto con cada una de las monedas que se manejan, convertida si hace falta; si ninguna se
     *  puede, el primer monto en su propia moneda, o "—". */
    fun texto(montos: Map<Divisa, Double>): String {
        val s = monedas.mapNotNull { d -> en(montos, d)?.let { fmt(it, d) } }.joinToString(" · ")
        // If no shown currency can be reached, the first stored amount is shown in its own
        // currency, so the text is never empty.
        return s.ifEmpty { montos.entries.firstOrNull()?.let { fmt(it.value, it.key) } ?: "—" }
    }
    fun texto(monto: Double?, de: Divisa): String = if (monto != null) texto(mapOf(de to monto)) else "—"
    /** Desde un monto en USD y uno en Bs (este solo si es mayor que 0). */
    fun texto(usd: Double?, bs: Double?): String {
        val m = mutableMapOf<Divisa, Double>()
        // A Bs amount of 0 or less is ignored, so it never wins over the USD amount in `en`.
        usd?.let { m[Divisa.USD] = it }; bs?.let { if (it > 0) m[Divisa.VES] = it }
        return texto(m)
    }

    /** El monto en la moneda principal, convertido si hace falta; si no se puede, el primer monto
     *  en su propia moneda, o "—". */
    fun principalDe(montos: Map<Divisa, Double>): String =
        (en(montos, principal))?.let { fmt(it, principal) }
            ?: montos.entries.firstOrNull()?.let { fmt(it.value, it.key) } ?: "—"

    /** Nota de una venta: el monto en USD y Bs a dos decimales, la tasa del momento, la moneda si no
     *  es USD y el monto en las otras monedas que se manejan. */
    fun notaVenta(monto: Double, de: Divisa): String =
        "usd=${"%.2f".format(Locale.US, convertir(monto, de, Divisa.USD) ?: 0.0)}|bs=${"%.2f".format(Locale.US, convertir(monto, de, Divisa.VES) ?: 0.0)}|tasa=$tasa" +
            (if (de != Divisa.USD) "|mon=${de.marca}" else "") +
            listOf(Divisa.COP, Divisa.MXN, Divisa.OTRA).filter { it == de || it in monedas }.joinToString("") { x -> convertir(monto, de, x)?.let { "|${x.marca}=${"%.2f".format(Locale.US, it)}" } ?: "" } +
            (if (de == Divisa.OTRA || Divisa.OTRA in monedas) "|otrac=${Divisa.OTRA.codigo}" else "")

    /** Los montos mayores que 0 de una nota, por marca de moneda; OTRA solo si su código coincide con el actual. */
    fun leerMontos(m: Map<String, String>): Map<Divisa, Double> {
        val codigoOtra = m["otrac"]
        // OTRA amounts are dropped when the saved code differs from the current one, since the
        // free currency has been redefined since then. A note with no code still accepts them.
        return Divisa.entries.filter { it != Divisa.OTRA || codigoOtra.isNullOrBlank() || codigoOtra == Divisa.OTRA.codigo }
            .mapNotNull { d -> m[d.marca]?.toDoubleOrNull()?.takeIf { it > 0 }?.let { d to it } }.toMap()
    }

    /** Solo VES tiene tasa automática. */
    fun tieneAuto(d: Divisa) = d == Divisa.VES

    /** Tasa de Bs desde la fuente elegida: "bcv" o, si no, Binance. */
    @Throws(IOException::class)
    fun traerVes(fuente: String): Pair<Double, String> =
        if (fuente == "bcv") TasasRed.ves() else TasasRed.vesBinance()

    /** La tasa del momento de una moneda (solo VES); null si falla o no hay. */
    fun traerTasa(d: Divisa): Pair<Double, String>? = runCatching { if (d == Divisa.VES) traerVes(fuenteVes) else null }.getOrNull()
    fun nombreFuente(d: Divisa): String = if (d == Divisa.VES) (if (fuenteVes == "bcv") "BCV" else "Binance") else ""

    /** Trae la tasa de cada moneda manejada que esté en `auto`; si falla, queda la tasa anterior y
     *  se registra el error. */
    fun actualizarAuto() {
        // vesAutoAqui turns off every automatic fetch at once, even for currencies listed in auto.
        for (d in monedas.filter { tieneAuto(it) && it in auto && vesAutoAqui }) runCatching {
            if (d == Divisa.VES) traerVes(fuenteVes) else null
        }.onSuccess { r ->
            r?.let {
                // Non-positive results are discarded, so the previous rate stays. The origin is
                // recorded only when a rate is actually saved.
                val (v, de) = it; if (v > 0) { ponerTasa(d, v); origen = origen + (d to de) }
            }
        }.onFailure { Registro.error("tasa ${d.codigo}", it) }
    }
}
