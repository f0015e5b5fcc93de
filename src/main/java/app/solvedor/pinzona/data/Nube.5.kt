package app.solvedor.pinzona.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalEncodingApi::class)
object Nube {

    // --- PAGOS ---

    /** Billetera de Binance que llega con los pendientes. Null si no vino ninguna. */
    var walletBinance by mutableStateOf<WalletBinance?>(null)
        private set

    suspend fun cotizar(anual: Boolean, metodo: String, plan: String = planAPagar): Cotizacion {
        // anual selects the "anio" period, otherwise "mes". The response is cast to JSONObject, so
        // any other result type throws ClassCastException.
        val j = llamar("pago_cotizar", JSONObject().put("plan", plan)
            .put("periodo", if (anual) "anio" else "mes").put("metodo", metodo)) as JSONObject
        // Missing numeric fields come back as NaN from optDouble, except monto_usdt, which
        // defaults to 0.0. digitos defaults to 6 when absent.
        return Cotizacion(
            j.optDouble("monto_bs"), j.optDouble("monto_usd"), j.optDouble("tasa"),
            j.optInt("segundos"), j.optBoolean("auto"), j.optInt("digitos", 6), j.optDouble("monto_usdt", 0.0),
            j.optBoolean("binance")
        )
    }

    /** Reporta el pago para aprobación automática; el monto solo se manda si es mayor que cero. */
    suspend fun reportarPagoAuto(anual: Boolean, metodo: String, referencia: String,
                                 telefonoPago: String, montoEnviado: Double = 0.0,
                                 captura: String? = null, plan: String = planAPagar): ReportePago {
        // El teléfono se manda siempre como texto (puede ir vacío), nunca JSONObject.NULL.
        val d = JSONObject().put("plan", plan)
            .put("periodo", if (anual) "anio" else "mes").put("metodo", metodo)
            .put("referencia", referencia).put("telefono_pago", telefonoPago).put("auto", true)
            .put("captura", captura ?: "") // vacía si no hay captura
        // Zero or negative amounts leave monto_enviado out of the request entirely. Since 0.0 is
        // the default, this is also how "no amount" is expressed.
        if (montoEnviado > 0) d.put("monto_enviado", montoEnviado)
        val j = llamar("pago_reportar", d) as JSONObject
        // Si quedó aprobado se refresca de una vez; un fallo del refresco se ignora.
        if (j.optBoolean("aprobado")) runCatching { refrescar() }
        return ReportePago(
            j.optBoolean("aprobado"), j.optBoolean("esperando"), j.optBoolean("otro_monto"),
            j.optInt("pago_id"), j.optString("mensaje")
        )
    }

    /** Consulta el estado de un reporte de pago; si quedó aprobado, refresca. */
    suspend fun estadoPago(id: Int): Pair<String, String> {
        val j = llamar("pago_estado", JSONObject().put("id", id)) as JSONObject
        val e = j.optString("estado", "pendiente")
        // The refresh runs only for the exact string "aprobado". Its failure is swallowed so the
        // state and message are still returned. A missing estado reads as "pendiente".
        if (e == "aprobado") runCatching { refrescar() }
        return e to j.optString("mensaje")
    }

    // --- PAGOS BINANCE ---

    suspend fun cobroRecibido(origen: String, titulo: String, texto: String, hora: Long): Boolean {
        val j = llamar("admin_cobro_recibido", JSONObject()
            .put("origen", origen).put("titulo", titulo).put("texto", texto).put("hora", hora)) as JSONObject
        return j.optBoolean("pago")
    }

    suspend fun cobroLatido() { llamar("admin_cobro_latido") }

    suspend fun binancePendientes(): List<PagoBinance> {
        val j = llamar("admin_binance_pendientes") as JSONObject
        val ja = j.optJSONArray("pendientes") ?: JSONArray()
        val w = j.optJSONObject("wallet")
        // walletBinance is replaced on every call, so a response without "wallet" clears a
        // previously loaded wallet to null.
        walletBinance = w?.let { ww ->
            WalletBinance(ww.optString("nombre"), ww.optString("fin"), ww.optString("red"), ww.optDouble("min", 0.0))
        }
        // Each element is read with getJSONObject, so a non-object entry throws instead of being
        // skipped. recibido is cut to at most 16 characters, and the last field is true when
        // retiro_id is present and not JSON null.
        return (0 until ja.length()).map { ja.getJSONObject(it) }.map { b ->
            PagoBinance(b.optInt("id"), b.optDouble("monto"), b.optString("moneda"),
                b.optString("quien"), b.optString("nota"), b.optString("recibido").take(16),
                !b.isNull("retiro_id"))
        }
    }

    /** Marca los ids como retirados y devuelve el mensaje del servidor. */
    suspend fun binanceRetirar(ids: List<Int>): String =
        (llamar("admin_binance_ajustes", JSONObject().put("retirar_ids", JSONArray(ids))) as JSONObject).optString("mensaje")

    /** Clasifica un pago en la caja indicada. */
    suspend fun binanceClasificar(id: Int, caja: String) {
        // The endpoint takes a list of ids, so the single id is wrapped in a one-element array.
        llamar("admin_binance_clasificar", JSONObject().put("ids", JSONArray().put(id)).put("caja", caja))
    }

}

/** Cotización rápida para arrancar el pago. */
data class Cotizacion(
    val montoBs: Double, val montoUsd: Double, val tasa: Double,
    val segResta: Int, val auto: Boolean, val digitos: Int, val montoUsdt: Double,
    val binance: Boolean
)
