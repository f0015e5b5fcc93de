/*
 * Keeps resellers and their payments as JSON arrays in the "pinzona" shared preferences, and works
 * out each reseller's running account from the cards. lista and pagos read the stored arrays back
 * and return an empty list if parsing fails. guardar and pagar rewrite a whole array on every
 * change. cuentas links cards to a reseller through the label vend builds, so cards must carry
 * exactly that label.
 */
package app.solvedor.pinzona.data

import android.content.Context
import android.content.SharedPreferences
import app.solvedor.pinzona.Sistema
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Revendedores: lista, pagos y deudas. La etiqueta del vendedor se compara con la de cada ficha. */
object Revendedores {
    data class Rev(val nombre: String, val telefono: String, val comision: Double)
    data class Pago(val nombre: String, val fecha: String, val monto: Double)

    data class Cuenta(
        val rev: Rev,
        val entregadas: Int,
        val vendidas: Int,
        val sinVender: Int,
        val vendido: Double,
        val comision: Double,
        val pagado: Double,
    ) {
        /**
         * Clamped at zero: sold 100, commission 10, paid 95 gives 0, not -5, so overpayment never
         * shows.
         */
        val debe: Double get() = (vendido - comision - pagado).coerceAtLeast(0.0)
    }

    private val prefs: SharedPreferences get() =
        Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    /** La etiqueta que se guarda en la ficha. */
    fun vend(nombre: String) = "Rev. $nombre"

    /**
     * A malformed entry or a missing "n" empties the whole list rather than skipping that entry.
     */
    fun lista(): List<Rev> = runCatching {
        val a = JSONArray(prefs.getString("revendedores", "[]"))
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Only the name is required; commission falls back to 0 when absent.
            Rev(o.getString("n"), o.optString("t"), o.optDouble("c", 0.0))
        }
    }.getOrElse { emptyList() }

    fun pagos(): List<Pago> = runCatching {
        val a = JSONArray(prefs.getString("revPagos", "[]"))
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // All three keys are required, so one bad payment empties the result.
            Pago(o.getString("n"), o.getString("f"), o.getDouble("m"))
        }
    }.getOrElse { emptyList() }

    fun guardar(l: List<Rev>) {
        val a = JSONArray(l.map {
            JSONObject().put("n", it.nombre).put("t", it.telefono).put("c", it.comision)
        })
        // Replaces the stored array outright; apply writes in the background.
        prefs.edit().putString("revendedores", a.toString()).apply()
    }

    fun agregar(r: Rev): String? {
        // The cleaned name is what gets checked and stored.
        val n = r.nombre.trim().replace("|", "").take(20)
        if (n.isEmpty()) return "Escribe el nombre."
        // The duplicate check ignores case, so "Ana" blocks "ana".
        if (lista().any { it.nombre.equals(n, true) }) return "Ya está en la lista."
        guardar(lista() + r.copy(nombre = n))
        return null
    }

    /**
     * Matches the exact name and leaves that reseller's payments stored.
     */
    fun quitar(nombre: String) = guardar(lista().filter { it.nombre != nombre })

    /** Registra un pago suyo; la app lo resta de lo que debe. */
    fun pagar(nombre: String, monto: Double) {
        // The date is the device's current day as an ISO yyyy-MM-dd string.
        val p = pagos() + Pago(nombre, LocalDate.now().toString(), monto)
        val a = JSONArray(p.map {
            JSONObject().put("n", it.nombre).put("f", it.fecha).put("m", it.monto)
        })
        prefs.edit().putString("revPagos", a.toString()).apply()
    }

    /** Cuentas al día: qué tiene, qué vendió (USD real), su comisión, lo que abonó
     *  y lo que debe. Las no vendidas son las que AÚN TIENE él. */
    fun cuentas(fichas: List<FichaReal>): List<Cuenta> =
        lista().map { r ->
            val suyas = fichas.filter { it.vendedor == vend(r.nombre) }
            // Any state other than SIN_USAR counts as sold.
            val vendidas = suyas.filter { it.estado != EstadoReal.SIN_USAR }
            // Cards without a usd value add 0.
            val vendido = vendidas.sumOf { it.usd ?: 0.0 }
            // A percentage: 200 sold at a commission of 15 gives 30.
            val comision = vendido * r.comision / 100
            // Payments are re-read for each reseller and matched by exact name.
            val pagado = pagos().filter { it.nombre == r.nombre }.sumOf { it.monto }
            Cuenta(
                rev = r,
                entregadas = suyas.size,
                vendidas = vendidas.size,
                sinVender = suyas.size - vendidas.size,
                vendido = vendido,
                comision = comision,
                pagado = pagado,
            )
        }
}
