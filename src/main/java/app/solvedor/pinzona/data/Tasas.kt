package app.solvedor.pinzona.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tasas BS/USD conviviendo: BCV (referencial), Binance y la tuya manual.
 *  Solo una es la "activa" (la que se pasa a Dinero); la app recuerda cuánto
 *  valen todas y te deja CAMBIAR la activa sin reescribir nada a mano. */
object Tasas {
    private val p get() = Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    enum class Fuente(val titulo: String) {
        BINANCE("Binance automática"),   // auto: Binance P2P (respaldo: paralelo de dolarapi.com)
        BCV("BCV (referencial)"), // auto: dólar oficial (dolarapi.com / bcv.org.ve)
        MANUAL("Mi tasa (manual)")      // lo que tú escribiste, sin tocarla
    }

    var fuente by mutableStateOf(Fuente.MANUAL); private set
    var bcv by mutableDoubleStateOf(0.0); private set
    var binance by mutableDoubleStateOf(0.0); private set
    var leida by mutableStateOf(""); private set      // cuándo se leyeron
    var fechaBcv by mutableStateOf(""); private set   // texto que acompaña al valor del BCV
    var error by mutableStateOf<String?>(null); private set
    var leyendo by mutableStateOf(false); private set
    /** De qué fuente salió cada dato en la última lectura ("bcv.org.ve",
     *  "dolarapi.com (respaldo)" · "Binance P2P", "paralelo de dolarapi.com
     *  (Binance no respondió)"), o "" si nunca se leyó esa tasa — para que la
     *  UI muestre DE DÓNDE vino y no solo su valor pelado. */
    var origenBcv by mutableStateOf(""); private set
    var origenBinance by mutableStateOf(""); private set

    fun cargar() {
        // Sin fuente guardada: si ya metiste tu tasa a mano, TU MANUAL; si nunca,
        // BINANCE. Si lo guardado no es una fuente válida, MANUAL.
        val def = if (Dinero.tasa > 0) "MANUAL" else "BINANCE"
        // valueOf throws on an unknown stored name; runCatching turns that into MANUAL instead of
        // crashing.
        fuente = runCatching { Fuente.valueOf(p.getString("pcFuenteTasa", def)!!) }
            .getOrDefault(Fuente.MANUAL)
        bcv = p.getFloat("pcTasaBcv", 0f).toDouble()
        binance = p.getFloat("pcTasaBinance", 0f).toDouble()
        leida = p.getString("pcTasaLeida", "") ?: ""
        fechaBcv = p.getString("pcTasaFechaBcv", "") ?: ""
        Dinero.fuente = fuente.titulo
        // Reset on every load; Tasas is the only source of the rate name shown by Dinero.
        Dinero.vesAutoAqui = false
    }

    /** Cambiar la tasa ACTIVA. Se guarda y aplica al toque. */
    fun cambiarFuente(f: Fuente) {
        fuente = f
        Dinero.fuente = f.titulo
        p.edit().putString("pcFuenteTasa", f.name).apply()
        aplicar()
        // Y si es automática, leerla de una (no obligarte a oprimir el botón).
        if (f != Fuente.MANUAL) Rt.fondo.launch { actualizar() }
    }

    /** Pasa la tasa de la fuente activa a Dinero (la manual no se toca). */
    private fun aplicar() {
        val t = when (fuente) {
            Fuente.BCV -> bcv
            Fuente.BINANCE -> binance
            Fuente.MANUAL -> return
        }
        // A zero rate means never read; it is skipped so Dinero never receives 0.
        if (t > 0) Dinero.guardar(t, Dinero.principalBs)
    }

    /** Lee todas las fuentes; las que no se usan quedan guardadas para cambiar
     *  después sin volver a leer. Solo mueve la tasa ACTIVA si entró algún dato;
     *  si una fuente falla, se queda con el valor anterior y lo dice. */
    suspend fun actualizar() {
        if (leyendo) return
        leyendo = true
        // The early return on leyendo keeps two overlapping calls from both reading and writing;
        // this flag is reset in finally, so cancellation or an exception thrown past runCatching
        // cannot leave it true and block later reads.
        try {
            var b = withContext(Dispatchers.IO) { runCatching { leerBcv() } }
            b.exceptionOrNull()?.let { Bitacora.anotar("Tasa BCV falló: $it") }
            origenBcv = "bcv.org.ve"
            // bcv.org.ve es la fuente oficial; si cae, dolarapi.com entrega el mismo
            // dólar oficial: prefiero un dato de respaldo marcado que quedarme con la
            // tasa vieja sin decir nada.
            if (b.isFailure) {
                withContext(Dispatchers.IO) { runCatching { respaldo("oficial") } }.getOrNull()?.let {
                    // Backup BCV carries a fixed label instead of a date, since dolarapi.com returns
                    // only the number here.
                    b = Result.success(it to "según dolarapi.com")
                    origenBcv = "dolarapi.com (respaldo)"
                }
            }
            var n = withContext(Dispatchers.IO) { leerBinanceConReintento() }
            n.exceptionOrNull()?.let { Bitacora.anotar("Tasa Binance falló: $it") }
            origenBinance = "Binance P2P"
            // Si Binance no responde, se usa el paralelo de dolarapi.com; si ni eso,
            // se queda con la tasa vieja y lo dice.
            if (n.isFailure) {
                withContext(Dispatchers.IO) { runCatching { respaldo("paralelo") } }.getOrNull()?.let {
                    n = Result.success(it)
                    origenBinance = "paralelo de dolarapi.com (Binance no respondió)"
                }
            }
            // Values are only overwritten on success, so a failed source keeps its previous number,
            // and fechaBcv keeps the previous text too.
            b.onSuccess { (v, f) -> bcv = v; fechaBcv = f }
            n.onSuccess { binance = it }
            // Un aviso por cada fuente que falló.
            error = listOfNotNull(
                "No se pudo leer el BCV".takeIf { b.isFailure },
                "No se pudo leer Binance".takeIf { n.isFailure }
            ).joinToString(" · ").ifBlank { null }
            // Solo se guarda y aplica si entró algo.
            if (b.isSuccess || n.isSuccess) {
                // Time of the last successful read; not updated when every source failed.
                leida = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM h:mm a"))
                // Both rates are saved even when one failed; the failed one is written back with its
                // old value, so nothing is lost. Stored as Float, so precision drops to about 7
                // digits.
                p.edit().putFloat("pcTasaBcv", bcv.toFloat())
                    .putFloat("pcTasaBinance", binance.toFloat())
                    .putString("pcTasaLeida", leida)
                    .putString("pcTasaFechaBcv", fechaBcv)
                    .apply()
                // Applied only after saving, so Dinero gets the rate of the active source, which may
                // be the one that did not change.
                aplicar()
            }
            // El error también queda en el Registro.
            error?.let { Registro.anotar("Tasas: $it") }
        } finally {
            leyendo = false
        }
    }

    /** Carga lo guardado y lee las tasas en segundo plano, y otra vez cada 30 minutos. */
    fun arrancar(): Job = Rt.fondo.launch {
        // Loading must come first: actualizar applies based on fuente, which is set here.
        cargar()
        tasasArrancar()
    }

    // Lecturas de red; actualizar() las llama dentro de Dispatchers.IO.
    @Throws(IOException::class)
    internal fun leerBcv(): Pair<Double, String> = TasasRed.bcv()
    @Throws(IOException::class)
    internal fun respaldo(fuente: String): Double = TasasRed.respaldoVe(fuente)
    @Throws(IOException::class)
    internal fun leerBinance(): Double = TasasRed.binance()
}
