package app.solvedor.pinzona.data

import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

object Nube {

    // ── Canje por código/QR ───────────────────────────────────────────────
    /** Extrae el código PZ-XXXX-XXXX-XXXX de un texto (o QR). null si no encaja. */
    fun extraerCodigo(t: String): String? {
        val m = Regex("""PZ-?([A-Z0-9]{4})-?([A-Z0-9]{4})-?([A-Z0-9]{4})""",
            RegexOption.IGNORE_CASE)
            .find(t.replace(" ", "-")) ?: return null
        return tr("PZ-{0}-{1}-{2}", m.groupValues[1], m.groupValues[2],
            m.groupValues[3]).uppercase()
    }

    /** Canjea el código/QR. Devuelve el mensaje del backend; actualiza la sesión. */
    suspend fun canjear(textoOQr: String): String {
        val codigo = extraerCodigo(textoOQr)
            ?: throw NubeError(tr("Ese no es un código de licencia de PinZona (PZ-XXXX-XXXX-XXXX)."))
        val j = llamar("canjear", JSONObject().put("codigo", codigo))
        guardarSesion(j)
        return j.optString("mensaje")
    }

    /** Nombre del producto en Google Play para un plan+periodo
     *  (pz_{plan}_mes o pz_{plan}_anio). */
    fun productoPlay(plan: String, anual: Boolean) =
        "pz_" + plan + "_" + (if (anual) "anio" else "mes")

    /** Productos de Google Play disponibles. */
    val productosPlay: List<String>

    /** Identificador de la cuenta para Google Play ("pz" + id, 0 sin cuenta). */
    fun cuentaPlay(): String = "pz" + (cuenta?.id ?: 0)

    /** Manda la compra de Google Play al backend y actualiza la sesión.
     *  Devuelve (activa, mensaje). */
    suspend fun playComprar(producto: String, token: String): Pair<Boolean, String> {
        val j = llamar("play_comprar", JSONObject()
            .put("producto", producto).put("token", token))
        guardarSesion(j)
        return Pair(j.optBoolean("activa"), j.optString("mensaje"))
    }

    /** No hay compras de Play pendientes que activar: siempre devuelve null. */
    suspend fun playActivarPendientes(): String? = null

    // ── Paywall: qué plan se quiere contratar y la prueba. ─────────────
    /** Plan a contratar desde el paywall de la app. */
    private val planAPagarState = mutableStateOf("")
    var planAPagar: String
        get() = planAPagarState.value
        set(v) { planAPagarState.value = v }

    /** Activa la prueba de la cuenta. Devuelve el mensaje del backend;
     *  actualiza la sesión. */
    suspend fun activarPrueba(): String {
        val j = llamar("prueba_activar")
        guardarSesion(j)
        return j.optString("mensaje")
    }

    // ── Control de cupo de fichas ────────────────────────────────────────
    /** ¿Se puede imprimir 'cantidad' fichas para este serial? Devuelve las
     *  fichas que QUEDAN en el periodo o -1 si no se pudo validar (sin sesión,
     *  sin límite o error del servidor). Luego intenta refrescar la sesión.
     *  Lanza NubeError solo si el error del servidor habla de las fichas.
     */
    suspend fun permisoFichas(serial: String, cantidad: Int): Int {
        if (!conSesion || cuenta?.estado?.fichasMes ?: -1 < 0) return -1 // sin cuenta/licencia → sin límite
        val quedan = try {
            val j = llamar("fichas_permiso", JSONObject()
                .put("serial", serial).put("cantidad", cantidad))
            j.optInt("quedan", -1)
        } catch (e: NubeError) {
            if (e.message?.contains("fichas") == true) throw e  // cupo excedido
            -1
        }
        runCatching { refrescar() }
        return quedan
    }

    /** Reporta un pago por transferencia. Si viene 'aprobado', refresca la
     *  sesión ahí mismo. Devuelve el mensaje ya formateado ("✅ ..." si se
     *  aprobó). */
    suspend fun reportarPago(anual: Boolean, metodo: String, referencia: String,
                             montoBs: Double, nota: String,
                             capturaDataUrl: String?,
                             plan: String = planAPagar,
                             // Datos del pago: quién envía, banco y
                             // teléfono del pago.
                             envia: String = "", banco: String = "",
                             telefono: String = ""): String {
        val j = llamar("pago_reportar", JSONObject()
            .put("plan", plan)
            .put("periodo", if (anual) "anio" else "mes")
            .put("metodo", metodo).put("referencia", referencia)
            .put("monto_bs", montoBs).put("nota", nota)
            .put("captura", capturaDataUrl ?: "")
            .put("v2", true)
            .put("envia", envia).put("banco", banco).put("telefono_pago", telefono))
        if (j.optBoolean("aprobado")) runCatching { refrescar() }
        return (if (j.optBoolean("aprobado")) "✅" else "") + j.optString("mensaje")
    }

    // ── Cobro en la APP vía Binance Pay ────────────────────────────────────
    /** Reporta un pago por Binance. Con 'orden' no vacía manda también la
     *  orden y el monto enviado. Si viene 'aprobado', refresca la sesión.
     *  Devuelve el resultado del backend. */
    suspend fun reportarPagoBinance(anual: Boolean, metodo: String,
                                    orden: String = "", montoEnviado: Double = 0.0,
                                    plan: String = planAPagar): ReportePago {
        val p = JSONObject().put("plan", plan)
            .put("periodo", if (anual) "anio" else "mes")
            .put("metodo", metodo).put("binance", true)
        if (orden.isNotBlank()) p.put("orden", orden).put("monto_enviado", montoEnviado)
        val j = llamar("pago_reportar", p)
        if (j.optBoolean("aprobado")) runCatching { refrescar() }
        return ReportePago(
            aprobado = j.optBoolean("aprobado"),
            esperando = j.optBoolean("esperando"),
            otroMonto = j.optBoolean("otro_monto"),
            pagoId = j.optInt("pago_id"),
            mensaje = j.optString("mensaje"),
        )
    }

}
