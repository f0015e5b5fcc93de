/*
 * Builds, installs, inspects and removes a RouterOS script and its scheduler entries. Each minute
 * the script watches for internet loss, reboots and failed logins, and sends each event to a
 * remote endpoint; the object also reads alert history and WhatsApp settings from a server.
 * `lineas` maps each balancing watch host to a line name, and `script` bakes those names, the
 * options, the token and the URL into the RouterOS source. `instalar` first calls `quitar`, then
 * adds the script and schedulers and rolls everything back unless the main scheduler keeps the
 * "test" policy. `estado` reads the installed source back and checks it against the header that
 * `script` writes.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Avisos del router al teléfono.
 *
 *  - un programador en el router revisa cada minuto las caídas de internet y los
 *    intentos fallidos de entrar;
 *  - guarda lo pendiente en scripts "pz-al-*" del mismo router;
 *  - y lo manda al servidor por HTTPS cuando hay salida.
 */
@Suppress("MemberVisibilityCanBePrivate")
object Alertas {
    /**
     * Shared name of the main script and of the scheduler that runs it every minute; `estado`
     * treats the alerts as installed only when both entries with this name exist.
     */
    const val NOMBRE = "pz-alertas"
    /**
     * Name of the optional boot-time scheduler; it is created only when the reboot alert is
     * chosen.
     */
    const val INICIO = "pz-alertas-inicio"
    /**
     * Version marker written into the script header; `estado` reports the install as out of date
     * when the source lacks it.
     */
    const val MARCA = "PZ-ALERTAS1"

    /**
     * Lets the raw string in `script` emit RouterOS variable references literally, so `${D}i`
     * becomes `$i` in the generated source instead of a Kotlin template.
     */
    private val D = "$"

    /** Al encender, anota el reinicio en el estado (el aviso sale en la primera vuelta del script principal). */
    const val AL_ARRANCAR = ":local i [/system script find name=\"pz-al-pend\"]; " +
        ":if ([:len \$i] = 0) do={ /system script add name=\"pz-al-pend\" source=\"e=reinicio&d=;\" policy=read comment=\"PinZona: avisos (estado)\" } else={ /system script set \$i source=([/system script get \$i source] . \"e=reinicio&d=;\") }"

    /** Dónde entregar los avisos. Se toma de la propiedad del sistema "pz.alertas" si existe. */
    var url: String = System.getProperty("pz.alertas")
        ?: "https://avisos.example/api/?a=router_alerta"

    /** Con qué medir si salió el internet (se prueban en orden; con que uno pase, hay salida). */
    var pings: List<String> = listOf("1.1.1.1", "8.8.8.8")

    /**
     * Base address for server actions, overridable by the "pz.api" system property; `llamar`
     * appends the action name directly to it.
     */
    var api: String = System.getProperty("pz.api")
        ?: "https://avisos.example/api/?a="

    /**
     * One row of alert history as returned by the server.
     */
    data class Alerta(val tipo: String, val detalle: String, val enviada: Boolean, val cuando: String, val router: String)
    /**
     * Every alert kind is on by default, so a source without "=false" flags reads back as all
     * enabled.
     */
    data class Opciones(val caida: Boolean = true, val reinicio: Boolean = true, val login: Boolean = true)

    /**
     * Truncates to 60 characters, URL-encodes as UTF-8 and turns the "+" used for spaces into
     * "%20". For example, "Línea 2" becomes "L%C3%ADnea%202"; a literal "+" is already "%2B" and
     * is not touched.
     */
    private fun enc(s: String) = URLEncoder.encode(s.take(60), "UTF-8").replace("+", "%20")

    /** Las líneas del balanceo (por su IP de vigilancia), con el nombre natural que ya guarda del down-script. */
    fun lineas(api: RouterOsApi): Map<String, String> {
        /**
         * Any failure while listing watches yields an empty map instead of an error, so callers
         * carry on as if there were no balancing.
         */
        val nw = runCatching { api.comando("/tool/netwatch/print") }.getOrDefault(emptyList())
        return nw.filter {
            val c = it["comment"] ?: ""
            // Only watches whose comment both starts with the balancing prefix and ends with
            // "vigilancia" count as lines.
            c.startsWith("PinZona: balanceo") && c.endsWith("vigilancia")
        }.associate { n ->
            val d = n["down-script"] ?: ""
            // Takes the text after "se cayó " in the down-script, up to a quote or backslash. If
            // that is missing, the comment's middle part is used, so "PinZona: balanceo 2
            // vigilancia" gives "Línea 2". Duplicate hosts keep the last entry.
            val nom = Regex("se cayó ([^\"\\\\]+)").find(d)?.groupValues?.get(1)?.trim()
                ?: ("Línea " + (n["comment"] ?: "").removePrefix("PinZona: balanceo").removeSuffix("vigilancia").trim())
            (n["host"] ?: "") to nom
        }
    }

    /** El script que va en el router (RouterOS v7; el programador lo corre cada minuto). */
    fun script(token: String, o: Opciones, lineas: Map<String, String>): String {
        // With no lines, this emits an empty RouterOS array; otherwise it emits
        // `{"host"="name";...}` with names already URL-encoded, so the script can put them
        // straight into the URL. `estado` searches the source for these same encoded forms.
        val mapa = if (lineas.isEmpty()) "[:toarray \"\"]" else
            lineas.entries.joinToString(";", "{", "}") { "\"" + it.key + "\"=\"" + enc(it.value) + "\"" }
        // Quotes each address as an array item; the script tries them in this order and stops
        // after the first ping that gets a reply.
        val pg = pings.joinToString(";") { "\"$it\"" }
        // The first line carries the marker, the options and the line count that `estado` parses.
        // Events queue in the "pz-al-pend" state script as "e=type&d=detail;" items. Only an
        // up-to-down or down-to-up change against the stored state adds one, so the first run
        // alerts nothing. A log entry counts as new when its id, read as hex after the leading
        // character, is above the stored highest. Sending stops at the first failed fetch and the
        // rest wait a minute; a queue over 1500 characters is dropped.
        return """
# PinZona: avisos del router al teléfono (no tocar) $MARCA caida=${o.caida} reinicio=${o.reinicio} login=${o.login} lineas=${lineas.size};
:local url "$url&t=$token"
:local avCaida ${o.caida}
:local avLogin ${o.login}
:local nombres $mapa
:local pings {$pg}
# El estado se guarda en scripts "pz-al-*" (las variables :global NO duran entre vueltas de una tarea programada en RouterOS 7).
# Solo se escribe cuando algo cambia, para no gastar la memoria del router.
:local leer do={ :local i [/system script find name=${D}1]; :if ([:len ${D}i] = 0) do={ :return "" }; :return [/system script get ${D}i source] }
:local guardar do={ :local i [/system script find name=${D}1]; :if ([:len ${D}i] = 0) do={ /system script add name=${D}1 source=${D}2 policy=read comment="PinZona: avisos (estado)" } else={ :if ([/system script get ${D}i source] != ${D}2) do={ /system script set ${D}i source=${D}2 } } }
:local pzAlPend [${D}leer "pz-al-pend"]
:local pzAlNet [${D}leer "pz-al-net"]
:local pzAlDesde [${D}leer "pz-al-desde"]
:local pzAlLineas [${D}leer "pz-al-lineas"]
:local pzAlLog [${D}leer "pz-al-log"]
:if ([:len ${D}pzAlLog] > 0) do={ :set pzAlLog [:tonum ${D}pzAlLog] }
:local enc do={
  :local r ""
  :local ok "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_."
  :for i from=0 to=([:len ${D}1] - 1) do={
    :local c [:pick ${D}1 ${D}i]
    :if ([:typeof [:find ${D}ok ${D}c]] = "num") do={ :set r (${D}r . ${D}c) } else={
      :if (${D}c = " ") do={ :set r (${D}r . "%20") } else={ :if (${D}c = ":") do={ :set r (${D}r . "%3A") } else={ :set r (${D}r . "-") } }
    }
  }
  :return ${D}r
}
# Internet: con balanceo, la vigilancia de cada línea; sin balanceo, ping
:if (${D}avCaida) do={
  :local nw [/tool netwatch find where comment~"PinZona: balanceo" and comment~"vigilancia"]
  :if ([:len ${D}nw] > 0) do={
    :local nuevo ","
    :foreach n in=${D}nw do={
      :local h [/tool netwatch get ${D}n host]
      :local st [:tostr [/tool netwatch get ${D}n status]]
      :local nom (${D}nombres->${D}h)
      :if ([:len ${D}nom] = 0) do={ :set nom [${D}enc ${D}h] }
      :set nuevo (${D}nuevo . ${D}h . "=" . ${D}st . ",")
      :local antes ""
      :local i [:find ${D}pzAlLineas ("," . ${D}h . "=")]
      :if ([:typeof ${D}i] = "num") do={ :local resto [:pick ${D}pzAlLineas (${D}i + [:len ${D}h] + 2) [:len ${D}pzAlLineas]]; :set antes [:pick ${D}resto 0 [:find ${D}resto ","]] }
      :if (${D}antes = "up" && ${D}st = "down") do={ :set pzAlPend (${D}pzAlPend . "e=caida&d=" . ${D}nom . ";") }
      :if (${D}antes = "down" && ${D}st = "up") do={ :set pzAlPend (${D}pzAlPend . "e=vuelta&d=" . ${D}nom . ";") }
    }
    :set pzAlLineas ${D}nuevo
  } else={
    :local ok false
    :foreach p in=${D}pings do={ :if (!${D}ok) do={ :do { :if ([/ping ${D}p count=2] > 0) do={ :set ok true } } on-error={} } }
    :local st "down"
    :if (${D}ok) do={ :set st "up" }
    :if (${D}pzAlNet = "up" && ${D}st = "down") do={ :set pzAlDesde [:tostr [/system resource get uptime]]; :set pzAlPend (${D}pzAlPend . "e=caida&d=Internet;") }
    :if (${D}pzAlNet = "down" && ${D}st = "up") do={
      :local dur ""
      :do { :local x ([/system resource get uptime] - [:totime ${D}pzAlDesde]); :if (${D}x > 0s) do={ :set dur [:tostr ${D}x] } } on-error={}
      :local t "Internet"
      :if ([:len ${D}dur] > 0) do={ :set t ("Internet - estuvo caido " . ${D}dur) }
      :set pzAlPend (${D}pzAlPend . "e=vuelta&d=" . [${D}enc ${D}t] . ";")
    }
    :set pzAlNet ${D}st
  }
}
# Intentos fallidos de entrar al router (Winbox, API, SSH, web)
:if (${D}avLogin) do={
  :local l [/log find where message~"^login failure for user"]
  :local mayor 0
  :local nuevos 0
  :local msj ""
  :foreach i in=${D}l do={
    :local n [:tonum ("0x" . [:pick [:tostr ${D}i] 1 20])]
    :if (${D}n > ${D}mayor) do={ :set mayor ${D}n }
    :if ([:typeof ${D}pzAlLog] = "num") do={ :if (${D}n > ${D}pzAlLog) do={ :set nuevos (${D}nuevos + 1); :set msj [/log get ${D}i message] } }
  }
  :if (${D}nuevos > 0) do={
    :local t [:pick ${D}msj 0 90]
    :local k [:find ${D}t "for user "]
    :if ([:typeof ${D}k] = "num") do={ :set t [:pick ${D}t (${D}k + 9) [:len ${D}t]] }
    :local pre ""
    :if (${D}nuevos > 1) do={ :set pre (${D}nuevos . " veces - ") }
    :set pzAlPend (${D}pzAlPend . "e=login&d=" . [${D}enc (${D}pre . "usuario " . ${D}t)] . ";")
  }
  :if ([:typeof ${D}pzAlLog] != "num" || ${D}mayor > ${D}pzAlLog) do={ :set pzAlLog ${D}mayor }
}
# Mandar lo pendiente (si no hay internet, queda para la próxima vuelta)
:if ([:len ${D}pzAlPend] > 1500) do={ :set pzAlPend "" }
:local seguir true
:while (${D}seguir && [:len ${D}pzAlPend] > 0) do={
  :local j [:find ${D}pzAlPend ";"]
  :if ([:typeof ${D}j] != "num") do={ :set pzAlPend ""; :set seguir false } else={
    :local item [:pick ${D}pzAlPend 0 ${D}j]
    :do { /tool fetch url=(${D}url . "&" . ${D}item) keep-result=no check-certificate=yes; :set pzAlPend [:pick ${D}pzAlPend (${D}j + 1) [:len ${D}pzAlPend]] } on-error={ :set seguir false }
  }
}
${D}guardar "pz-al-pend" ${D}pzAlPend
${D}guardar "pz-al-net" [:tostr ${D}pzAlNet]
${D}guardar "pz-al-desde" [:tostr ${D}pzAlDesde]
${D}guardar "pz-al-lineas" [:tostr ${D}pzAlLineas]
${D}guardar "pz-al-log" [:tostr ${D}pzAlLog]
""".trim()
    }

    /** Estado actual: está instalado? quedó al día con el balanceo de hoy? */
    data class Estado(val instalado: Boolean, val opciones: Opciones, val alDia: Boolean, val lineas: List<String>)

    /**
     * Reports the install as absent unless both the script and the main scheduler named `NOMBRE`
     * exist; in that case `alDia` is true and the options are the defaults.
     */
    fun estado(api: RouterOsApi): Estado {
        val s = api.comando("/system/script/print", consulta = listOf("name=$NOMBRE")).firstOrNull()?.get("source")
        val hay = s != null && api.comando("/system/scheduler/print", consulta = listOf("name=$NOMBRE")).isNotEmpty()
        val lineas = lineas(api)
        if (s == null || !hay) return Estado(false, Opciones(), true, lineas.values.toList())
        /**
         * Each option is on unless its "=false" flag appears anywhere in the installed source.
         */
        val o = Opciones(
            caida = !s.contains("caida=false"),
            reinicio = !s.contains("reinicio=false"),
            login = !s.contains("login=false")
        )
        /**
         * Up to date means the marker is present, every current line's encoded name appears in the
         * source, and the header count matches; any added, removed or renamed line turns this
         * false.
         */
        val al = s.contains(MARCA) && lineas.values.all { s.contains(enc(it)) } && s.contains("lineas=${lineas.size};")
        return Estado(true, o, al, lineas.values.toList())
    }

    /** Instala (o reescribe) los avisos. Devuelve true si el programador quedó con el permiso "test". */
    fun instalar(api: RouterOsApi, token: String, o: Opciones): Boolean {
        // Refuses a configuration with no alert kind enabled.
        if (!o.caida && !o.reinicio && !o.login) throw RouterOsError("Escoge al menos un aviso.")
        // Clearing first avoids duplicate names, but it also deletes the "pz-al-*" state, so
        // queued unsent events are lost on reinstall.
        quitar(api)
        val nota = "PinZona: avisos del router al teléfono"
        api.agregar("/system/script/add", mapOf(
            "name" to NOMBRE, "policy" to "read,write,test",
            "source" to script(token, o, lineas(api)), "comment" to nota))
        // Starts at boot and repeats every minute; each run is one pass of the generated script.
        api.agregar("/system/scheduler/add", mapOf(
            "name" to NOMBRE, "interval" to "1m", "start-time" to "startup",
            "on-event" to "/system script run $NOMBRE", "policy" to "read,write,test", "comment" to nota))
        // The boot scheduler runs `AL_ARRANCAR`, which appends a reboot event to the pending queue
        // and creates it if needed; the main script sends it on its next pass.
        if (o.reinicio) {
            api.agregar("/system/scheduler/add", mapOf(
                "name" to INICIO, "start-time" to "startup", "on-event" to AL_ARRANCAR,
                "policy" to "read,write,test", "comment" to nota))
        }
        // si el programador no quedó con el permiso "test", se quitan los avisos
        val pol = api.comando("/system/scheduler/print", consulta = listOf("name=$NOMBRE")).firstOrNull()?.get("policy") ?: ""
        // The policy is read back from the router rather than trusted from the add request.
        val ok = pol.contains("test")
        // If "test" is missing, everything is removed and false returned, so no half-working
        // install stays behind.
        if (!ok) quitar(api)
        return ok
    }

    /** Quita los avisos del router. */
    fun quitar(api: RouterOsApi) {
        // Each removal is wrapped so one failure does not stop the rest, but a failing print still
        // throws to the caller.
        for (n in listOf(NOMBRE, INICIO)) {
            for (s in api.comando("/system/scheduler/print", consulta = listOf("name=$n"))) {
                runCatching { api.comando("/system/scheduler/remove", mapOf(".id" to s[".id"].orEmpty())) }
            }
        }
        for (s in api.comando("/system/script/print", consulta = listOf("name=$NOMBRE"))) {
            runCatching { api.comando("/system/script/remove", mapOf(".id" to s[".id"].orEmpty())) }
        }
        // también los scripts de estado "pz-al-*"
        val scripts = api.comando("/system/script/print")
        // Removes every script whose name starts with "pz-al-", including the pending queue and
        // the stored line and log state.
        for (s in scripts.filter { (it["name"] ?: "").startsWith("pz-al-") }) {
            runCatching { api.comando("/system/script/remove", mapOf(".id" to s[".id"].orEmpty())) }
        }
    }

    /** Llama a una acción del servidor y devuelve su respuesta. */
    private suspend fun llamar(accion: String, datos: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
        // Posts the JSON body to `api` plus the action on the IO dispatcher and parses the whole
        // reply as one JSON object; an HTTP error status or a non-JSON reply throws. The
        // connection is always released in `finally`.
        val con = URL(api + accion).openConnection() as HttpURLConnection
        try {
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write(datos.toString().toByteArray(Charsets.UTF_8)) }
            JSONObject(con.inputStream.bufferedReader().use { it.readText() })
        } finally {
            con.disconnect()
        }
    }

    data class Whatsapp(val tel: String, val activo: Boolean, val servicio: Boolean)

    /**
     * Missing fields become an empty string or false rather than an error.
     */
    private fun wa(j: JSONObject) = Whatsapp(j.optString("tel"), j.optBoolean("activo"), j.optBoolean("servicio"))

    /** Los mismos avisos, pero por WhatsApp. */
    suspend fun whatsapp(): Whatsapp = wa(llamarAlertas("wa_avisos"))
    suspend fun guardarWhatsapp(tel: String, activo: Boolean): Whatsapp =
        wa(llamarAlertas("wa_avisos", JSONObject().put("tel", tel).put("activo", activo)))
    /**
     * Falls back to "Listo." when the reply has no message.
     */
    suspend fun probarWhatsapp(): String = llamarAlertas("wa_avisos_prueba").optString("mensaje", "Listo.")

    /** Lo último ya enviado al teléfono. */
    suspend fun ultimas(): List<Alerta> {
        val j = llamarAlertas("router_alertas")
        /**
         * A reply without an "alertas" array gives an empty list.
         */
        val arr = j.optJSONArray("alertas") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // A row counts as sent when "enviada" is either the number 1 or true; missing text
            // fields become empty strings.
            Alerta(it.optString("tipo"), it.optString("detalle"),
                it.optInt("enviada") == 1 || it.optBoolean("enviada"),
                it.optString("creado"), it.optString("router"))
        }
    }

    /**
     * Unknown types are shown as their raw code.
     */
    fun titulo(tipo: String): String = when (tipo) {
        "caida" -> "Se cayó el internet"
        "vuelta" -> "Volvió el internet"
        "reinicio" -> "El router se reinició"
        "login" -> "Alguien falló al entrar al router"
        else -> tipo
    }
}
