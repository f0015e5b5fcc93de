package app.solvedor.pinzona.data

import android.content.Context
import android.content.SharedPreferences
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.mikrotik.RouterOsApi
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro de salud del router hecho con scripts y tareas del propio
 * MikroTik. Todo se anota en `/system/script` (un script por historial,
 * líneas "FECHA|dato" separadas por `\n`, con tope de tamaño):
 *  - pz-latido: una tarea escribe ahí la fecha y hora cada 10 min.
 *  - pz-apagones: al arrancar se anota "último latido|hora|tiempo encendido".
 *  - pz-internet: Netwatch marca caídas y vueltas del internet con
 *    ping a 1.1.1.1 cada 30 s.
 *  - pz-ping-hora: cada hora manda 10 ping a 1.1.1.1 y registra cuántos
 *    volvieron.
 */
object Monitoreo {
    const val LATIDO = "pz-latido"
    const val APAGONES = "pz-apagones"
    const val INTERNET = "pz-internet"
    /**
     * This is the same name as the LATIDO script, but it lives in /system/scheduler, so they don't
     * collide.
     */
    const val SCH_LATIDO = "pz-latido"
    const val SCH_ARRANQUE = "pz-arranque"
    const val SCH_PING = "pz-ping-hora"
    const val NETWATCH = "PinZona: internet del proveedor"

    /**
     * anotar drops whole lines from the start while the text is longer than this, so the newest
     * lines are kept.
     */
    private const val MAX = 3500 // tope del source de cada script

    // Expresión de RouterOS con la fecha y la hora del router separadas por un espacio.
    private const val AHORA = "([/system clock get date] . \" \" . [/system clock get time])"

    private val LATIR = "/system script set [find name=\"$LATIDO\"] source=$AHORA"

    // Late si ya corrió el arranque o si el router lleva más de 5 min encendido.
    val ON_LATIDO: String =
        ":global pzArrancado; " +
            ":if (\$pzArrancado = true || [/system resource get uptime] > 5m) do={ $LATIR }"

    // Al prender: esperar a que el NTP sincronice (con un límite de intentos),
    // anotar el último latido con la hora y el tiempo encendido, y latir de nuevo.
    val ON_ARRANQUE: String =
        ":delay 20s; " +
            ":local n 0; " +
            ":do { :while (\$n < 16 && [/system ntp client get status] != \"synchronized\") do={ :delay 10s; :set n (\$n + 1) } } on-error={}; " +
            ":local l [/system script get [find name=\"$LATIDO\"] source]; " +
            anotar(APAGONES, "(\$l . \"|\" . $AHORA . \"|\" . [/system resource get uptime])") + "; " +
            LATIR + "; :global pzArrancado true"

    // Netwatch anota cada caída y cada vuelta del internet.
    val ON_CAIDA: String = anotar(INTERNET, "(\"cae|\" . $AHORA)")
    val ON_VUELVE: String = anotar(INTERNET, "(\"vuelve|\" . $AHORA)")

    // Cuántos de 10 ping volvieron (0 si el ping falla).
    val ON_PING: String =
        ":local p 0; " +
            ":do { :set p [/ping 1.1.1.1 count=10] } on-error={}; " +
            ":if ([:typeof \$p] != \"num\") do={ :set p 0 }; " +
            anotar(INTERNET, "(\"ping|\" . $AHORA . \"|\" . \$p)")

    /**
     * Script de RouterOS que añade una línea al script-historial y quita
     * las más viejas mientras pase de [MAX] caracteres.
     */
    private fun anotar(script: String, linea: String): String =
        ":local r [/system script get [find name=\"$script\"] source]; " +
            ":set r (\$r . $linea . \"\\n\"); " +
            ":while ([:len \$r] > $MAX) do={ :set r [:pick \$r ([:find \$r \"\\n\"] + 1) [:len \$r]] }; " +
            "/system script set [find name=\"$script\"] source=\$r"

    /**
     * Installation is detected by the boot task alone.
     */
    fun instalado(api: RouterOsApi): Boolean =
        api.comando("/system/scheduler/print")
            .any { it["name"] == SCH_ARRANQUE }

    /** Instala o actualiza scripts, tareas y Netwatch, y "prende" ya el latido. */
    fun instalar(api: RouterOsApi) {
        // Scripts that already exist are left alone, so their history is kept when reinstalling.
        val scripts = api.comando("/system/script/print").associateBy { it["name"] ?: "" }
        for (n in listOf(LATIDO, APAGONES, INTERNET)) if (n !in scripts)
            api.agregar("/system/script/add",
                mapOf("name" to n, "source" to "", "comment" to "PinZona: registro (no borrar)"))

        val sch = api.comando("/system/scheduler/print").associateBy { it["name"] ?: "" }
        instalarTarea(sch, api, SCH_LATIDO,
            mapOf("interval" to "10m", "start-time" to "startup", "on-event" to ON_LATIDO))
        instalarTarea(sch, api, SCH_ARRANQUE,
            mapOf("start-time" to "startup", "interval" to "0s", "on-event" to ON_ARRANQUE))
        instalarTarea(sch, api, SCH_PING,
            mapOf("interval" to "1h", "start-time" to "startup", "on-event" to ON_PING))

        // Netwatch is looked up by its comment, not by its name, so editing that comment on the
        // router would create a duplicate.
        val nw = api.comando("/tool/netwatch/print").firstOrNull { it["comment"] == NETWATCH }
        val datos = mapOf(
            "host" to "1.1.1.1", "interval" to "30s", "timeout" to "3s",
            "down-script" to ON_CAIDA, "up-script" to ON_VUELVE, "comment" to NETWATCH,
        )
        // If it already exists it is updated with set, so the scripts stay current without
        // duplicating the entry.
        if (nw == null) api.agregar("/tool/netwatch/add", datos)
        else api.comando("/tool/netwatch/set", datos + mapOf(".id" to nw[".id"]!!))

        // latir ahora mismo
        val map = api.comando("/system/script/print").firstOrNull { it["name"] == LATIDO } ?: return
        val reloj = api.comando("/system/clock/print").firstOrNull().orEmpty()
        api.comando("/system/script/set",
            mapOf(".id" to map[".id"]!!, "source" to "${reloj["date"]} ${reloj["time"]}"))
    }

    /** Quita las tareas, el Netwatch y los scripts. */
    fun quitar(api: RouterOsApi) {
        // The tasks and Netwatch are removed before the scripts, so that nothing tries to write to
        // a script that has already been deleted.
        api.comando("/system/scheduler/print").filter { it["name"] in listOf(SCH_LATIDO, SCH_ARRANQUE, SCH_PING) }
            .forEach { api.comando("/system/scheduler/remove", mapOf(".id" to it[".id"]!!)) }
        api.comando("/tool/netwatch/print").filter { it["comment"] == NETWATCH }
            .forEach { api.comando("/tool/netwatch/remove", mapOf(".id" to it[".id"]!!)) }
        api.comando("/system/script/print").filter { it["name"] in listOf(LATIDO, APAGONES, INTERNET) }
            .forEach { api.comando("/system/script/remove", mapOf(".id" to it[".id"]!!)) }
    }

    // ----- fechas y duraciones del formato RouterOS -----

    private val MESES = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
    private val F = DateTimeFormatter.ISO_LOCAL_DATE_TIME
    val FECHA: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d/MM h:mm a", Locale.forLanguageTag("es"))

    /**
     *  Dos formatos del DÍA: "mar/23/2026" y "2026-03-23", con la hora
     *  opcional detrás. Null si no se entiende o si es anterior a 2020.
     */
    fun fecha(t: String): LocalDateTime? = try {
        // Only the first two space-separated parts are used: the day and the time. Any extra text
        // is ignored.
        val partes = t.trim().split(' ')
        val d = partes[0]
        val h = if (partes.size > 1) partes[1] else "00:00:00"
        val date = if (d.contains('/')) {
            val p = d.split('/')
            // An unknown month gives indexOf = -1, so month 0, which throws and makes the result
            // null.
            LocalDate.of(p[2].toInt(), MESES.indexOf(p[0].lowercase()) + 1, p[1].toInt())
        } else {
            LocalDate.parse(d)
        }
        // Years before 2020 are rejected. This discards the clock's value before NTP has synced.
        date.atTime(LocalTime.parse(h)).takeIf { it.year >= 2020 }
    } catch (e: Throwable) {
        null
    }

    /** "4w1d07:12:33", "1h10m26s" o "38s" → duración; null si no trae nada. */
    fun duracionRos(t: String): Duration? {
        var d = Duration.ZERO
        var hubo = false
        // The trailing "hh:mm:ss" is removed before looking for w/d/h/m/s units, so that its
        // numbers are not read as units. It is then added separately below.
        val sinHora = t.trim().replace(Regex("\\d+:\\d+:\\d+$"), "")
        for (m in Regex("(\\d+)([wdhms])").findAll(sinHora)) {
            val n = m.groupValues[1].toLong()
            hubo = true
            d += when (m.groupValues[2]) {
                "w" -> Duration.ofDays(n * 7)
                "d" -> Duration.ofDays(n)
                "h" -> Duration.ofHours(n)
                "m" -> Duration.ofMinutes(n)
                else -> Duration.ofSeconds(n)
            }
        }
        // This searches the original text, so "4w1d07:12:33" adds 4w + 1d + 7h12m33s.
        Regex("(\\d+):(\\d+):(\\d+)$").find(t)?.let { hh ->
            hubo = true
            d += Duration.ofHours(hh.groupValues[1].toLong()) +
                Duration.ofMinutes(hh.groupValues[2].toLong()) +
                Duration.ofSeconds(hh.groupValues[3].toLong())
        }
        return if (hubo) d else null
    }

    // ----- salud del router en vivo -----

    /** El primer valor numérico entre los nombres de sensor dados. */
    private fun saludNum(m: Map<String, String>, vararg k: String): Double? =
        k.firstNotNullOfOrNull { m[it]?.toDoubleOrNull() }

    fun salud(api: RouterOsApi): Salud {
        val r = api.comando("/system/resource/print").firstOrNull().orEmpty()
        // Si /system/health falla, se sigue sin sensores.
        val h = try {
            api.comando("/system/health/print")
        } catch (e: Throwable) {
            emptyList()
        }
        // Some routers return one row per sensor with name/value, and others return a single row
        // with all the fields.
        val m = if (h.any { "name" in it })
            h.associate { (it["name"] ?: "") to (it["value"] ?: "") }
        else
            h.firstOrNull().orEmpty() // sin filas name/value: la primera fila trae los campos
        return Salud(
            temperatura = saludNum(m, "temperature", "board-temperature1", "sfp-temperature"),
            cpuTemp = saludNum(m, "cpu-temperature"),
            voltaje = saludNum(m, "voltage", "psu1-voltage"),
            cpu = r["cpu-load"]?.toIntOrNull(),
            ramLibre = r["free-memory"]?.toLongOrNull(),
            ramTotal = r["total-memory"]?.toLongOrNull(),
            encendido = r["uptime"] ?: "",
            modelo = r["board-name"] ?: "",
        )
    }

    /**
     * Lee los historiales del router. Las líneas se anotan al final del
     * script, así que se invierten: lo último queda primero.
     */
    fun leer(api: RouterOsApi): Registro {
        val s = api.comando("/system/script/print").associate { (it["name"] ?: "") to (it["source"] ?: "") }

        // Lines without '|' are discarded. Each line must have at least two fields, otherwise p[1]
        // throws.
        val apagones = (s[APAGONES] ?: "").lines().filter { '|' in it }.map {
            val p = it.split('|')
            val anotada = fecha(p[1])
            val prendido = p.getOrNull(2)?.let(::duracionRos)
            // When the boot uptime is known, the outage ends at the note time minus the uptime,
            // which is the moment the router came back on. For example, a note at 08:00:00 with
            // uptime "2m30s" gives 07:57:30. If the uptime can't be read, the note time is used as
            // the end.
            Apagon(desde = fecha(p[0]), hasta = if (anotada != null && prendido != null) anotada - prendido else anotada)
        }

        val caidas = mutableListOf<Caida>()
        val pings = mutableListOf<Ping>()
        var abierta: LocalDateTime? = null
        for (l in (s[INTERNET] ?: "").lines()) {
            val p = l.split('|')
            // Lines that have no second field, or whose date doesn't parse (including dates before
            // 2020), are skipped.
            val cuando = fecha(p.getOrNull(1) ?: continue) ?: continue
            // A "cae" only opens a drop when none is open, so repeated drops keep the first time.
            // A "vuelve" with no open drop is ignored.
            when (p[0]) {
                "cae" -> if (abierta == null) abierta = cuando
                "vuelve" -> abierta?.let { caidas += Caida(it, cuando); abierta = null }
                "ping" -> pings += Ping(cuando, p.getOrNull(2)?.trim()?.toIntOrNull()?.coerceIn(0, 10) ?: 0)
            }
        }
        // A drop with no "vuelve" after it is kept with hasta = null, which means the internet is
        // still down.
        abierta?.let { caidas += Caida(it, null) } // sigue caído

        return Registro(
            instalado = api.comando("/system/scheduler/print").any { it["name"] == SCH_ARRANQUE },
            apagones = apagones.reversed(),
            caidas = caidas.reversed(),
            pings = pings.reversed(),
        )
    }

    /**
     * Resumen de los últimos [dias] días: caídas de internet, pérdida promedio
     * de pings y velocidad promedio; solo los días con algún dato.
     */
    fun porDia(r: Registro, velocidades: List<Pair<LocalDateTime, Double>>, dias: Int = 14): List<Dia> {
        val hoy = LocalDate.now()
        // Days go from today backwards, so the result is ordered from most recent to oldest. Only
        // today's date is compared, so caidas are assigned to the day they started.
        return (0 until dias).map { hoy.minusDays(it.toLong()) }.map { d ->
            val cs = r.caidas.filter { it.desde.toLocalDate() == d }
            val ps = r.pings.filter { it.cuando.toLocalDate() == d }
            // A drop that is still open counts up to the current moment.
            val sinNet = cs.fold(Duration.ZERO) { acc, c -> acc + c.duracion() }
            val perdida = if (ps.isEmpty()) null
                else 100 - ps.sumOf { it.recibidos } * 100 / (ps.size * 10)
            val velocidad = velocidades.filter { it.first.toLocalDate() == d }
                .map { it.second }.average().takeIf { !it.isNaN() }
            Dia(d, cs.size, sinNet, perdida, velocidad)
        }.filter { it.caidas > 0 || it.perdida != null || it.velocidad != null }
    }

    /** Horas sin luz en el mes de [mes], sumando los apagones de duración conocida. */
    fun horasSinLuz(l: List<Apagon>, mes: LocalDate = LocalDate.now()): Double =
        l.filter { it.desde != null && it.desde.year == mes.year && it.desde.month == mes.month }
            .mapNotNull { it.duracion }.sumOf { it.toMinutes() } / 60.0

    fun texto(d: Duration): String {
        val m = d.toMinutes()
        return when {
            // Durations under a minute are shown in seconds, for example 90 s becomes "1 min" and
            // 3725 s becomes "1 h 2 min".
            m < 1 -> "${d.seconds} s"
            m < 60 -> "$m min"
            else -> "${m / 60} h ${m % 60} min"
        }
    }

    // ----- velocidades medidas -----
    // (preferencias locales, una lista por router, las últimas 200)

    private val prefs: SharedPreferences get() = Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    /**
     * If the JSON or a date is corrupt, the router's whole list is returned as empty.
     */
    fun velocidades(router: String): List<Pair<LocalDateTime, Double>> = try {
        val a = JSONArray(prefs.getString("vel_$router", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); LocalDateTime.parse(o.getString("f"), F) to o.getDouble("v") }
    } catch (e: Throwable) { emptyList() }

    fun guardarVelocidad(router: String, mbps: Double) {
        // Only the newest 200 measurements are kept. The oldest are dropped at the front.
        val l = (velocidades(router) + (LocalDateTime.now() to mbps)).takeLast(200)
        prefs.edit().putString("vel_$router",
            JSONArray(l.map { JSONObject().put("f", it.first.format(F)).put("v", it.second) }).toString()).apply()
    }

    /** Un corte de internet del proveedor (hasta = null: sigue caído). */
    data class Caida(val desde: LocalDateTime, val hasta: LocalDateTime?) {
        fun duracion(ahora: LocalDateTime = LocalDateTime.now()): Duration =
            Duration.between(desde, hasta ?: ahora)
    }

    /** Un apagón: desde = último latido antes del corte, hasta = cuándo volvió a prender. */
    data class Apagon(val desde: LocalDateTime?, val hasta: LocalDateTime?) {
        /**
         * Without both ends, or if the end is not after the start, the duration is unknown and it
         * is left out of horasSinLuz.
         */
        val duracion: Duration? get() =
            if (desde != null && hasta != null && hasta.isAfter(desde)) Duration.between(desde, hasta) else null
    }

    data class Salud(
        val temperatura: Double?, val cpuTemp: Double?, val voltaje: Double?,
        val cpu: Int?, val ramLibre: Long?, val ramTotal: Long?, val encendido: String, val modelo: String,
    ) {
        /** Avisos según temperatura, voltaje, uso del procesador y memoria. */
        val avisos: List<String> get() {
            val out = mutableListOf<String>()
            // The highest of the two temperatures is used. The 75 °C warning goes before the 65 °C
            // one, so only one of the two is given.
            val t = listOfNotNull(temperatura, cpuTemp).maxOrNull()
            when {
                t != null && t >= 75 -> out += "El router está muy caliente (${t.toInt()} °C). " +
                    "Ponlo donde le dé aire y no le dé el sol."
                t != null && t >= 65 -> out += "El router está caliente (${t.toInt()} °C). Revisa que tenga ventilación."
            }
            // Solo avisa entre 1 y 10.5 V.
            if (voltaje != null && voltaje in 1.0..10.5)
                out += "Le llega poco voltaje (${"%.1f".format(voltaje)} V). " +
                    "Revisa el cargador, el regulador o la UPS."
            if (cpu != null && cpu >= 90) out += "El procesador está al $cpu%: el router va al límite."
            // ramTotal > 0 prevents dividing by zero. Integer percentage: under 10% free.
            if (ramLibre != null && ramTotal != null && ramTotal > 0 && ramLibre * 100 / ramTotal < 10)
                out += "Al router le queda poca memoria."
            return out
        }
    }

    private fun instalarTarea(
        sch: Map<String, Map<String, String>>, api: RouterOsApi, n: String, datos: Map<String, String>,
    ) {
        // An existing task is updated with set while keeping its .id. A new one gets the name and
        // the comment.
        val id = sch[n]?.get(".id")
        if (id == null) api.agregar("/system/scheduler/add", datos + mapOf("name" to n, "comment" to "PinZona: salud del router"))
        else api.comando("/system/scheduler/set", datos + mapOf(".id" to id))
    }

    data class Ping(val cuando: LocalDateTime, val recibidos: Int)

    data class Dia(
        val dia: LocalDate,
        val caidas: Int,
        val sinInternet: Duration,
        /** % de paquetes perdidos ese día; null si no hubo pings. */
        val perdida: Int?,
        /** Velocidad promedio medida ese día; null si no hubo mediciones. */
        val velocidad: Double?,
    )

    data class Registro(
        val instalado: Boolean,
        val apagones: List<Apagon>,
        val caidas: List<Caida>,
        val pings: List<Ping>,
    )
}
