package app.solvedor.pinzona.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.solvedor.pinzona.Sistema
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Master {

    data class Estado(
        val activo: Boolean,
        val motivo: String,
        val hasta: String?,
        val diasRestantes: Int?,
        val pruebaDisponible: Boolean,
        val maxPcs: Int,
        val precioMes: Double,
        val precioUnico: Double,
        val diasPrueba: Int,
        // Cuántas veces ha usado cada función y el tope, solo en la prueba.
        val usos: Map<String, Int> = emptyMap(),
        val usosMax: Int? = null,
    ) {
        // Lo que le queda de una función en su prueba.
        fun quedan(opcion: String): Int? {
            val tope = usosMax ?: return null
            // Never negative: a cap of 3 with 5 used gives 0. It is null when there is no cap.
            return (tope - (usos[opcion] ?: 0)).coerceAtLeast(0)
        }

        // Precios, sin decimales cuando son enteros.
        val precioTexto: String
            get() = "${Master.entero(precioMes)} $/mes o ${Master.entero(precioUnico)} $ pago único"

        val texto: String
            get() = when {
                !activo && motivo == "pcs" -> "PinZona Master · ya está en $maxPcs computadoras"
                !activo -> "Sin PinZona Master"
                motivo == "permanente" -> "PinZona Master · para siempre"
                motivo == "admin" -> "PinZona Master · administrador"
                motivo == "prueba" -> {
                    val q = diasRestantes ?: 0
                    val dias = if (q == 1) "queda 1 día" else "quedan $q días"
                    "PinZona Master · prueba, $dias"
                }
                hasta != null -> "PinZona Master · hasta ${hasta.take(10)}"
                else -> "PinZona Master"
            }
    }

    data class Pc(
        val id: String,
        val nombre: String,
        val ultimo: String,     // cuándo se vio por última vez
        val esta: Boolean,      // si es esta computadora
    )

    /**
     * The pz.api system property overrides the address. The action is appended right after "?a=".
     */
    var base: String = System.getProperty("pz.api")
        ?: "https://servidor.example/api/?a="

    var estado by mutableStateOf<Estado?>(null)
        private set
    var pcs by mutableStateOf<List<Pc>>(emptyList())
        private set
    var mensaje by mutableStateOf<String?>(null)
        private set

    // Pantallas que piden PinZona Master.
    fun necesita(pantalla: String) = pantalla in setOf(
        "Balanceo", "Configurar", "Doctor", "Respaldos", "Winbox",
        "Filtro", "Velocidad", "Alertas", "Fibra"
    )

    // Si puede usar las funciones de Master. Los vendedores siempre; sin estado
    // todavía, también. La prueba y el mes dejan de valer pasada su fecha.
    val permitido: Boolean
        get() {
            if (Nube.cuenta?.vendedor != null) return true
            val e = estado ?: return true
            // Only "prueba" and "mes" expire here, judged on the first 10 characters as
            // yyyy-MM-dd. An unreadable date is ignored. isAfter keeps the "hasta" day itself
            // valid.
            if (e.activo && e.motivo in setOf("prueba", "mes") && e.hasta != null) {
                val hasta = runCatching { LocalDate.parse(e.hasta.take(10)) }.getOrNull()
                if (hasta != null && LocalDate.now().isAfter(hasta)) return false
            }
            return e.activo
        }

    class SinMaster(m: String) : Exception(m)

    // Identificador estable y anónimo de esta computadora: pc seguido de 24 hex.
    // Sale del UUID de máquina de Windows o del IOPlatformUUID de macOS; si no se
    // puede leer, de un valor al azar guardado en las preferencias.
    val idPc: String by lazy {
        val raw = try {
            if (Sistema.esMac) {
                ejecutar("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                    .lineSequence()
                    .firstOrNull { it.contains("IOPlatformUUID") }
                    ?.substringAfterLast("= ")?.trim('"', ' ')
            } else {
                ejecutar("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .lineSequence()
                    .firstOrNull { it.contains("MachineGuid") }
                    ?.trim()?.split(Regex("\\s+"))?.lastOrNull()
            }
        } catch (_: Throwable) {
            // Any failure to run or read the command falls back to the saved or random value.
            null
        }
        /**
         * Values shorter than 8 characters are discarded. The random UUID is saved so the id stays
         * the same across runs.
         */
        val crudo = raw?.takeIf { it.length >= 8 }
            ?: prefs().getString("pcIdAzar", null)
            ?: UUID.randomUUID().toString().also { prefs().edit().putString("pcIdAzar", it).apply() }
        /**
         * Hashing with a fixed prefix hides the raw machine id. 24 hex characters are 12 bytes, so
         * idPc is always 26 characters long.
         */
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("pinzona-master|$crudo".toByteArray())
        "pc" + digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    // Nombre legible de esta computadora.
    val nombrePc: String
        get() {
            val nombre = System.getenv("COMPUTERNAME")
                ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                ?: "Mi computadora"
            // ".local" is stripped from macOS host names, and the name is capped at 60 characters.
            return nombre.removeSuffix(".local").take(60) +
                " (" + (if (Sistema.esMac) "Mac" else "Windows") + ")"
        }

    private fun prefs(): SharedPreferences = Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    /**
     * stderr is merged into stdout. The output is read fully before waitFor, so a full pipe cannot
     * block the process.
     */
    private fun ejecutar(vararg cmd: String): String =
        ProcessBuilder(*cmd).redirectErrorStream(true).start()
            .let { p -> p.inputStream.bufferedReader().readText().also { p.waitFor() } }

    // POST al backend con la acción en ?a=.
    private suspend fun llamar(accion: String, datos: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            val con = (URL(base + accion).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            con.outputStream.use { it.write(datos.toString().toByteArray()) }
            // On an HTTP error status, inputStream throws, so the error body is read instead.
            val r = runCatching { con.inputStream }.getOrElse { con.errorStream }
                ?.bufferedReader()?.readText() ?: ""
            // A body that is not JSON becomes an empty object, which fails the "ok" check and
            // reports "Error del servidor".
            val j = runCatching { JSONObject(r) }.getOrDefault(JSONObject())
            if (j.optBoolean("ok")) j else throw Exception(j.optString("error", "Error del servidor"))
        }

    private fun leer(j: JSONObject) {
        j.optJSONObject("master")?.let { m ->
            val u = m.optJSONObject("usos")
            val usos = if (u != null) u.keys().asSequence().associateWith { u.optInt(it) } else emptyMap()
            estado = Estado(
                activo = m.optBoolean("activo"),
                motivo = m.optString("motivo"),
                hasta = m.optString("hasta").takeIf { it.isNotBlank() && it != "null" },
                diasRestantes = if (m.isNull("dias_restantes")) null else m.optInt("dias_restantes"),
                pruebaDisponible = m.optBoolean("prueba_disponible"),
                maxPcs = m.optInt("max_pcs", 2),
                precioMes = m.optDouble("precio_mes", 30.0),
                precioUnico = m.optDouble("precio_unico", 300.0),
                diasPrueba = m.optInt("dias_prueba", 7),
                usos = usos,
                usosMax = if (m.isNull("usos_max") || !m.has("usos_max")) null else m.optInt("usos_max"),
            )
        }
        // The list is replaced only when the reply has "pcs"; otherwise the previous list stays.
        // mensaje, by contrast, is overwritten on every call.
        j.optJSONArray("pcs")?.let { arr ->
            pcs = (0 until arr.length()).map { arr.getJSONObject(it) }.map { p ->
                Pc(
                    id = p.optString("pc", p.optString("id")),
                    nombre = p.optString("nombre").ifBlank { "Computadora" },
                    ultimo = p.optString("visto").ifBlank { p.optString("ultimo") },
                    esta = p.optString("pc", p.optString("id")) == idPc,
                )
            }
        }
        mensaje = j.optString("mensaje").takeIf { it.isNotBlank() && it != "null" }
    }

    // Carga lo último guardado, sin esperar a la red.
    fun cargarGuardado() {
        // A corrupt saved reply is ignored.
        prefs().getString("masterPc", null)?.let { runCatching { leer(JSONObject(it)) } }
    }

    // Registra esta computadora en la nube y actualiza el estado y la lista.
    suspend fun revisar() {
        if (!Nube.conSesion) return
        // Un vendedor no se registra como computadora.
        if (Nube.cuenta?.vendedor != null) return
        val j = llamarServidor("master_pc", JSONObject().put("pc", idPc).put("nombre", nombrePc))
        leer(j)
        // The raw reply is saved only after leer has read it, for cargarGuardado on the next
        // start.
        prefs().edit().putString("masterPc", j.toString()).apply()
    }

    // Quita una computadora de la cuenta y vuelve a revisar.
    suspend fun quitar(pc: String) {
        llamarServidor("master_pc_quitar", JSONObject().put("pc", pc))
        // The removal has already succeeded, so a failed refresh is not reported.
        runCatching { revisar() }
    }

    // Reporta un pago de Master; devuelve el mensaje del servidor.
    suspend fun reportarPago(
        unico: Boolean, metodo: String, referencia: String,
        montoBs: Double, nota: String, capturaDataUrl: String,
    ): String {
        val j = llamarServidor("pago_reportar", JSONObject()
            .put("plan", "master")
            .put("periodo", if (unico) "unico" else "mes")
            .put("metodo", metodo)
            .put("referencia", referencia)
            .put("monto_bs", montoBs)
            .put("nota", nota)
            .put("captura", capturaDataUrl))
        return j.optString("mensaje", "Recibimos tu pago. Te avisamos cuando se apruebe.")
    }

    // Cuenta un uso de una función durante la prueba. El tope es por función y lo
    // lleva el servidor; si la llamada falla por otra razón, se cuenta en local.
    suspend fun gastar(opcion: String) {
        val e = estado ?: return
        if (!(e.activo && e.motivo == "prueba")) return
        // With no usos_max from the server, the trial cap is 2 uses per function.
        val tope = e.usosMax ?: 2
        val r = runCatching { llamarServidor("master_usar", JSONObject().put("pc", idPc).put("opcion", opcion)) }
        if (r.isSuccess) {
            val j = r.getOrThrow()
            // Count the use right away. If the reply carries a "master" object, leer then replaces
            // this with the server's own figures.
            estado = e.copy(usos = e.usos + (opcion to ((e.usos[opcion] ?: 0) + 1)), usosMax = tope)
            j.optJSONObject("master")?.let {
                leer(j)
                prefs().edit().putString("masterPc", j.toString()).apply()
            }
            return
        }
        // Se agotó en el servidor.
        val msg = r.exceptionOrNull()?.message.orEmpty()
        // Exhaustion is detected only by the wording of the server's message. If that text
        // changes, the call falls through to the local count.
        if (msg.contains("Ya usaste", true) || msg.contains("veces", true) ||
            msg.contains("Compra PinZona Master", true)) {
            agotado = msg
            throw SinMaster(msg)
        }
        // When the failure is a SinMaster whose message mentions something unknown or the session,
        // return without counting locally and without raising an error, so that case never spends
        // a trial use.
        if (r.exceptionOrNull() is SinMaster && (msg.contains("desconocid", true) || msg.contains("sesión", true))) return
        // Respaldo local.
        val usados = prefs().getInt("masterUso_" + opcion, e.usos[opcion] ?: 0)
        if (usados >= tope) {
            val nombre = OPCIONES[opcion] ?: opcion
            val m = "Ya usaste las $tope veces de $nombre en la prueba. Compra PinZona Master para seguir."
            agotado = m
            throw SinMaster(m)
        }
        prefs().edit().putInt("masterUso_" + opcion, usados + 1).apply()
        estado = e.copy(usos = e.usos + (opcion to (usados + 1)), usosMax = tope)
    }

    // Nombres lindos de cada función, para decirle qué se le acabó.
    val OPCIONES = mapOf(
        "configurar" to "Configurar router", "balanceo" to "Balanceo de internet",
        "mikroticket" to "Pasarse de MikroTicket", "doctor" to "Doctor PinZona",
        "respaldo" to "Respaldos", "winbox" to "Winbox", "filtro" to "Filtro de páginas",
        "portal" to "Instalar el portal", "velocidad" to "Límite de velocidad",
        "alertas" to "Avisos al teléfono", "pppoe" to "Servidor PPPoE")

    // Se prende cuando una función ya no se puede usar.
    var agotado by mutableStateOf<String?>(null)

    /**
     * 30.0 gives "30". Values with decimals go through Fmt.num.
     */
    fun entero(v: Double): String = if (v == floor(v)) v.toLong().toString() else Fmt.num(v)

    // Al salir de la cuenta, no arrastrar el estado de nadie a la siguiente.
    internal fun reiniciar() { estado = null; pcs = emptyList(); mensaje = null }
}
