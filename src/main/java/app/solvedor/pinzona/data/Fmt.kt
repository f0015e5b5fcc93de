package app.solvedor.pinzona.data

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Formateo a la es/VE (`,` decimal, `.` miles). */
object Fmt {
    /**
     * Both separators are set explicitly instead of trusting the locale's defaults.
     */
    private val sym = DecimalFormatSymbols(Locale("es", "VE")).apply { groupingSeparator = '.'; decimalSeparator = ',' }
    /**
     * HALF_UP rounds 2.345 to "2,35", where the default HALF_EVEN would give "2,34".
     */
    private val dos = DecimalFormat("#,##0.00", sym).apply { roundingMode = RoundingMode.HALF_UP }
    private val ent = DecimalFormat("#,##0", sym)

    /** Códigos de 8 o más caracteres se parten en dos mitades separadas por un espacio. */
    fun codigo(c: String): String = if (c.length < 8) c else c.substring(0, (c.length + 1) / 2) + " " + c.substring((c.length + 1) / 2)
    fun usd(v: Double): String = dos.format(v) + " $"
    /**
     * Unlike usd, this text goes through tr, so the "Bs" wording can be translated.
     */
    fun bs(v: Double): String = tr("{0} Bs", dos.format(v))
    fun num(v: Double): String = dos.format(v)
    fun ent(v: Int): String = ent.format(v)
}
