package app.solvedor.pinzona.mikrotik

import app.solvedor.pinzona.data.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Herramientas del MikroTik por su API: redes WiFi, equipos libres, prueba gratis,
 * horario del corte, hotspot, hora y zona horaria.
 */
class Herramientas(private val api: RouterOsApi) {

    /** RouterOS 7: la versión que reporta el router empieza por «7». */
    private val v7: Boolean = api.comando("/system/resource/print").firstOrNull()?.get("version").orEmpty().startsWith("7")

    /** Todo lo que hace falta para pintar las herramientas de un router conectado. */
    fun estado(): EstadoHerramientas {
        val clock = api.comando("/system/clock/print").firstOrNull().orEmpty()
        // Si no se puede leer el cliente NTP, se deja sin saber (null).
        val ntp = runCatching { api.comando("/system/ntp/client/print").firstOrNull()?.get("enabled") == "true" }.getOrNull()
        val perfil = perfilServidor()
        // Schedulers with the same name are collapsed by associateBy, and the last one listed
        // wins.
        val sch = api.comando("/system/scheduler/print").associateBy { it["name"].orEmpty() }
        // Sin servidores de hotspot (o si falla la lectura) la lista queda vacía.
        val servidores = runCatching { api.comando("/ip/hotspot/print") }.getOrDefault(emptyList())
        return EstadoHerramientas(
            v7 = v7,
            redes = redes(),
            libres = libres(),
            reloj = Reloj(clock["date"].orEmpty(), clock["time"].orEmpty(), clock["time-zone-name"].orEmpty(), ntp),
            noCompartir = api.comando("/ip/firewall/mangle/print").any { it["comment"].orEmpty() == NO_COMPARTIR },
            pruebaGratis = "trial" in perfil?.get("login-by").orEmpty().split(','),
            pruebaMinutos = perfil?.get("trial-uptime-limit").orEmpty(),
            horarioApagar = sch["pz-horario-apagar"]?.get("start-time"),
            horarioPrender = sch["pz-horario-prender"]?.get("start-time"),
            dns = perfil?.get("dns-name").orEmpty(),
            // Los archivos del router (sin carpetas), nombre y tamaño, hasta 60.
            archivos = runCatching {
                // Directories are discarded before the limit of 60 is applied, so the limit counts
                // only files.
                api.comando("/file/print").filter { it["type"] != "directory" }
                    .map { (it["name"].orEmpty()) to (it["size"].orEmpty()) }
                    .take(60)
            }.getOrDefault(emptyList()),
            hayHotspot = servidores.isNotEmpty(),
            hotspotApagado = servidores.isNotEmpty() && servidores.all { it["disabled"] == "true" }
        )
    }

    /** Las redes inalámbricas: /interface/wifi en v7, /interface/wireless en v6. */
    fun redes(): List<RedWifi> = if (v7)
        /**
         * A read failure returns an empty list instead of throwing, the same as a router without
         * WiFi.
         */
        runCatching {
            api.comando("/interface/wifi/print").map {
                // Sin modo ni banda se muestra la MAC del radio.
                val band = listOfNotNull(it["configuration.mode"], it["channel.band"]).joinToString(" ").ifBlank { it["radio-mac"].orEmpty() }
                // The ssid in configuration takes priority; ssid at the top level is used only if
                // that one is missing.
                RedWifi(it[".id"].orEmpty(), it["name"].orEmpty(), it["configuration.ssid"] ?: it["ssid"].orEmpty(), band, it["disabled"] == "true", v7 = true)
            }
        }.getOrDefault(emptyList())
    else
        runCatching {
            api.comando("/interface/wireless/print").map {
                // v6 keeps the security profile because cambiarRed changes the password through
                // it.
                RedWifi(it[".id"].orEmpty(), it["name"].orEmpty(), it["ssid"].orEmpty(), it["band"].orEmpty(), it["disabled"] == "true", v7 = false, perfilSeguridad = it["security-profile"].orEmpty())
            }
        }.getOrDefault(emptyList())

    /**
     * Cambia el SSID y, si viene, la clave. En v7 la clave va en la propia red; en v6 en
     * su perfil de seguridad. Clave vacía no toca la clave; SIN_CLAVE deja la red abierta.
     */
    fun cambiarRed(r: RedWifi, ssid: String, clave: String) {
        if (r.v7) {
            val p = mutableMapOf(".id" to r.id, "configuration.ssid" to ssid)
            // An empty authentication-types list leaves the v7 network open. A clave of "" adds
            // neither key, so the passphrase stays as it was.
            if (clave == SIN_CLAVE) p["security.authentication-types"] = "" // red abierta
            else if (clave.isNotEmpty()) {
                p["security.authentication-types"] = "wpa2-psk,wpa3-psk"
                p["security.passphrase"] = clave
            }
            api.comando("/interface/wifi/set", p)
        } else {
            api.comando("/interface/wireless/set", mapOf(".id" to r.id, "ssid" to ssid))
            // SIN_CLAVE is not empty, so it also gets past this check. With no security profile
            // the password is not changed, but the SSID is.
            if (clave.isNotEmpty() && !r.perfilSeguridad.isNullOrBlank()) {
                // If the profile is not found, it returns without error after the SSID has already
                // been changed.
                val sp = api.comando("/interface/wireless/security-profiles/print", consulta = listOf("name=${r.perfilSeguridad}")).firstOrNull() ?: return
                val id = sp[".id"].orEmpty()
                if (clave == SIN_CLAVE) api.comando("/interface/wireless/security-profiles/set", mapOf(".id" to id, "mode" to "none"))
                else api.comando(
                    "/interface/wireless/security-profiles/set",
                    mapOf(".id" to id, "mode" to "dynamic-keys", "authentication-types" to "wpa2-psk", "wpa2-pre-shared-key" to clave)
                )
            }
        }
    }

    /** Prende o apaga una red. */
    fun prenderRed(r: RedWifi, prender: Boolean): List<Map<String, String>> {
        val ruta = if (r.v7) "/interface/wifi/set" else "/interface/wireless/set"
        return api.comando(ruta, mapOf(".id" to r.id, "disabled" to if (prender) "no" else "yes"))
    }

    /** Los equipos libres: los ip-binding del hotspot de tipo «bypassed». */
    fun libres(): List<EquipoLibre> = api.comando("/ip/hotspot/ip-binding/print")
        .filter { it["type"] == "bypassed" }
        .map { EquipoLibre(it[".id"].orEmpty(), it["mac-address"].orEmpty(), it["address"].orEmpty(), it["comment"].orEmpty(), it["disabled"] == "true") }

    /** Acepta una MAC (con o sin separadores, mayúsculas o no) o una IP y la deja libre. */
    fun agregarLibre(macOIp: String, nota: String) {
        // Anything that is neither an IPv4 nor a MAC fails before anything is queried on the
        // router.
        val (tipo, valor) = equipo(macOIp) ?: throw IllegalArgumentException(tr("Escribe la MAC (ej. AA:BB:CC:DD:EE:FF) o una IP (ej. 192.168.88.50)."))
        // Compares ignoring case, since the router may store the MAC in a different case than the
        // one built here.
        val ya = api.comando("/ip/hotspot/ip-binding/print").any {
            (if (tipo == "mac") it["mac-address"] else it["address"]).equals(valor, true) && it["type"] == "bypassed"
        }
        // Only a "bypassed" binding counts; another type of binding for the same equipment does
        // not stop a new one from being added.
        if (ya) return // ya estaba libre: no duplica
        // A blank note is replaced with a fixed comment.
        val p = mutableMapOf("type" to "bypassed", "comment" to nota.ifBlank { "Equipo libre (PinZona)" })
        if (tipo == "mac") p["mac-address"] = valor else p["address"] = valor
        api.agregar("/ip/hotspot/ip-binding/add", p)
    }

    /** La MAC de una IP: busca en los hosts del hotspot, luego en ARP y luego en DHCP. null si no aparece. */
    fun macDeIp(ip: String): String? =
        runCatching { api.comando("/ip/hotspot/host/print", consulta = listOf("address=$ip")).firstOrNull()?.get("mac-address") }.getOrNull()?.ifBlank { null }
            ?: runCatching { api.comando("/ip/arp/print", consulta = listOf("address=$ip")).firstOrNull()?.get("mac-address") }.getOrNull()?.ifBlank { null }
            ?: runCatching { api.comando("/ip/dhcp-server/lease/print", consulta = listOf("address=$ip")).firstOrNull()?.get("mac-address") }.getOrNull()?.ifBlank { null }

    fun quitarLibre(e: EquipoLibre) = api.comando("/ip/hotspot/ip-binding/remove", mapOf(".id" to e.id))

    /** Quita la regla de no compartir y, si se activa, la pone de nuevo: TTL 1 al salir por la interfaz del hotspot. */
    fun noCompartir(activar: Boolean) {
        // Deletes every rule with the comment, even duplicates, before adding one. Calling it with
        // true twice still leaves a single rule.
        api.comando("/ip/firewall/mangle/print").filter { it["comment"].orEmpty() == NO_COMPARTIR }
            .forEach { api.comando("/ip/firewall/mangle/remove", mapOf(".id" to it[".id"].orEmpty())) }
        if (!activar) return
        // Uses the interface of the first hotspot server. Any earlier rule has already been
        // removed, even if the error below is then thrown.
        val saltando = api.comando("/ip/hotspot/print").firstOrNull()?.get("interface")
            ?: throw RouterOsError(tr("Primero crea el hotspot."))
        api.agregar(
            "/ip/firewall/mangle/add",
            mapOf(
                "chain" to "postrouting", "out-interface" to saltando,
                "action" to "change-ttl", "new-ttl" to "set:1", "passthrough" to "yes",
                "comment" to NO_COMPARTIR
            )
        )
    }

    /** El perfil del primer servidor de hotspot, buscado por su nombre. */
    private fun perfilServidor(): Map<String, String>? =
        api.comando("/ip/hotspot/print").firstOrNull()?.get("profile")?.let { nombre ->
            api.comando("/ip/hotspot/profile/print", consulta = listOf("name=$nombre")).firstOrNull()
        }

    /** La prueba gratis del hotspot (el «trial» de login-by), con el límite en minutos. */
    fun pruebaGratis(activar: Boolean, minutos: Int) = pruebaGratisTiempo(activar, "${minutos}m")

    /** La misma cosa con el tiempo en la voz que el router entiende («10m», «15m», «30m», «1h»). */
    fun pruebaGratisTiempo(activar: Boolean, limite: String) {
        val perfil = perfilServidor() ?: throw RouterOsError(tr("Primero crea el hotspot."))
        // Removes "trial" and empty entries before adding it again only when activating, so
        // "trial" never appears twice. An empty login-by ends up as just "trial".
        val metodos = perfil["login-by"].orEmpty().split(',').filter { it.isNotBlank() && it != "trial" }.toMutableList()
        if (activar) metodos += "trial"
        // The profile is updated by .id; an empty id comes from a profile without that field.
        val cambios = mutableMapOf(".id" to perfil[".id"].orEmpty(), "login-by" to metodos.joinToString(","))
        if (activar) {
            // The time limit is sent only when activating. Turning the trial off leaves the old
            // limit in the profile.
            cambios["trial-uptime-limit"] = limite
            // Si el perfil no tiene reinicio de la prueba, se pone uno diario.
            cambios["trial-uptime-reset"] = perfil["trial-uptime-reset"].orEmpty().ifBlank { "1d" }
        }
        api.comando("/ip/hotspot/profile/set", cambios)
    }

    /** Cambia el nombre DNS del perfil del hotspot. */
    fun cambiarDns(dns: String) {
        val perfil = perfilServidor() ?: throw RouterOsError(tr("Primero crea el hotspot."))
        api.comando("/ip/hotspot/profile/set", mapOf(".id" to perfil[".id"].orEmpty(), "dns-name" to dns.trim()))
    }

    /**
     * El corte por horario: una regla de firewall que nace apagada y dos planificadores
     * diarios que la activan y la desactivan. Siempre quita lo anterior; si falta alguna
     * de las dos horas, no pone nada nuevo.
     */
    fun horario(apagar: String?, prender: String?) {
        // The old schedulers and rule are always removed, even when one of the times is null. This
        // way passing null turns the schedule off.
        api.comando("/system/scheduler/print").filter { it["name"] == "pz-horario-apagar" || it["name"] == "pz-horario-prender" }
            .forEach { api.comando("/system/scheduler/remove", mapOf(".id" to it[".id"].orEmpty())) }
        api.comando("/ip/firewall/filter/print").filter { it["comment"] == REGLA_CORTE }
            .forEach { api.comando("/ip/firewall/filter/remove", mapOf(".id" to it[".id"].orEmpty())) }
        if (apagar == null || prender == null) return
        // La regla va antes de la primera regla forward no dinámica.
        val antes = api.comando("/ip/firewall/filter/print")
            .firstOrNull { it["chain"] == "forward" && it["dynamic"] != "true" }?.get(".id")
        api.agregar(
            "/ip/firewall/filter/add",
            buildMap {
                // The rule only drops traffic from users authenticated in the hotspot. It is
                // created disabled, and the schedulers switch it by its comment, so REGLA_CORTE
                // must match on both sides.
                put("chain", "forward"); put("hotspot", "auth"); put("action", "drop")
                put("disabled", "yes"); put("comment", REGLA_CORTE)
                if (antes != null) put("place-before", antes)
            }
        )
        // Al apagar se activa la regla y se sacan las sesiones activas; al prender solo se desactiva la regla.
        api.agregar(
            "/system/scheduler/add",
            mapOf(
                "name" to "pz-horario-apagar", "start-time" to apagar, "interval" to "1d",
                "on-event" to ":do { /ip firewall filter enable [find comment=\"$REGLA_CORTE\"]; /ip hotspot active remove [find] } on-error={}",
                "comment" to "PinZona: horario del WiFi"
            )
        )
        api.agregar(
            "/system/scheduler/add",
            mapOf(
                "name" to "pz-horario-prender", "start-time" to prender, "interval" to "1d",
                "on-event" to ":do { /ip firewall filter disable [find comment=\"$REGLA_CORTE\"] } on-error={}",
                "comment" to "PinZona: horario del WiFi"
            )
        )
    }

    /**
     * Si el planificador de apagar todavía usa «hotspot set», rehace el horario con las
     * mismas horas. Devuelve true si lo rehízo.
     */
    fun horarioAlDia(): Boolean {
        val sch = api.comando("/system/scheduler/print").associateBy { it["name"].orEmpty() }
        val a = sch["pz-horario-apagar"] ?: return false
        // An off-schedule whose script still contains "hotspot set" is rebuilt with the same
        // times. A schedule that is already current returns false and is left untouched.
        if (!a["on-event"].orEmpty().contains("hotspot set")) return false
        val p = sch["pz-horario-prender"] ?: return false
        // If a start-time is missing it becomes "", and horario receives both values as non-null,
        // so it does create the new entries.
        horario(a["start-time"].orEmpty(), p["start-time"].orEmpty())
        return true
    }

    /**
     * Apaga o prende los servidores del hotspot. Al apagar deja una marca (un planificador
     * desactivado) con los servidores que estaban prendidos y apaga también el horario;
     * al prender vuelve a prender esos servidores y el horario.
     */
    fun hotspot(prender: Boolean) {
        fun poner(id: String?, apagado: Boolean, ruta: String) {
            // A null id is ignored without error.
            if (id != null) api.comando(ruta, mapOf(".id" to id, "disabled" to if (apagado) "yes" else "no"))
        }
        val srv = api.comando("/ip/hotspot/print")
        // Stops before touching the schedulers when the router has no hotspot.
        if (srv.isEmpty()) throw RouterOsError(tr("Este router no tiene hotspot."))
        val sch = api.comando("/system/scheduler/print")
        val marca = sch.firstOrNull { it["name"] == MARCA_APAGADO }
        val horario = sch.filter { it["name"] == "pz-horario-apagar" || it["name"] == "pz-horario-prender" }
        if (!prender) {
            val prendidos = srv.filter { it["disabled"] != "true" }
            // La marca solo se crea si no existe ya: no se pisa la de un apagado anterior.
            if (marca == null && prendidos.isNotEmpty()) api.agregar(
                "/system/scheduler/add",
                mapOf(
                    "name" to MARCA_APAGADO, "disabled" to "yes",
                    "on-event" to prendidos.joinToString(",") { it["name"].orEmpty() },
                    "comment" to "PinZona: hotspot apagado a mano (servidores para volver a prender)"
                )
            )
            // The servers are disabled only after their names are saved in the marker, because
            // turning them back on reads the names from it.
            prendidos.forEach { poner(it[".id"], true, "/ip/hotspot/set") }
            // The schedule is paused as well, so the daily turn-on cannot reopen access while the
            // hotspot is off by hand.
            horario.forEach { poner(it[".id"], true, "/system/scheduler/set") } // apaga también el horario
        } else {
            // Los servidores anotados en la marca; si no hay ninguno, el primero.
            val nombres = marca?.get("on-event").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // The check above guarantees at least one server, so first() cannot fail here; when
            // there is no marker, or none of its names still exist, only the first server is
            // turned back on.
            val herederos = srv.filter { it["name"] in nombres }.ifEmpty { listOf(srv.first()) }
            herederos.forEach { poner(it[".id"], false, "/ip/hotspot/set") }
            // The marker is removed only after its servers are turned back on.
            marca?.get(".id")?.let { api.comando("/system/scheduler/remove", mapOf(".id" to it)) }
            horario.forEach { poner(it[".id"], false, "/system/scheduler/set") } // reactiva el horario
        }
    }

    /** Pone la zona horaria de Caracas. */
    fun ponerZonaCaracas(): List<Map<String, String>> =
        api.comando("/system/clock/set", mapOf("time-zone-name" to "America/Caracas"))

    /** Pone la zona horaria indicada; si el router la rechaza, lanza su mensaje. */
    fun ponerZona(id: String) {
        // poner returns null when the router accepts the time zone; otherwise it returns the
        // message, which is thrown.
        ZonaHoraria.poner(api, id)?.let { throw RuntimeException(it) }
    }

    /** Activa el cliente NTP con servidores públicos. */
    fun horaPorInternet() {
        // v7 takes a list of servers by name; v6 uses the fixed primary-ntp and secondary-ntp
        // fields.
        if (v7) api.comando("/system/ntp/client/set", mapOf("enabled" to "yes", "servers" to "time.cloudflare.com,pool.ntp.org"))
        else api.comando("/system/ntp/client/set", mapOf("enabled" to "yes", "primary-ntp" to "162.159.200.1", "secondary-ntp" to "129.6.15.28"))
    }

    /** Fecha (opcional) y hora a mano. */
    fun ponerHora(fecha: String, hora: String): List<Map<String, String>> =
        api.comando("/system/clock/set", buildMap { if (fecha.isNotBlank()) put("date", fecha); put("time", hora) })

    companion object {
        /** Comentario de la regla mangle de no compartir internet. */
        const val NO_COMPARTIR = "PinZona: no compartir internet"
        /** Nombre del planificador que marca el hotspot apagado a mano. */
        const val MARCA_APAGADO = "pz-hotspot-apagado"
        /** Comentario de la regla de firewall del horario. */
        const val REGLA_CORTE = "PinZona: horario del WiFi (corte)"
        // Valor centinela: «sin clave» no es vacío (vacío lo toma como que no movió la clave).
        const val SIN_CLAVE = "\u0000sin-clave"

        /**
         * Reconoce una IPv4 o una MAC. Devuelve el tipo ("ip" o "mac") y el valor ya armado
         * (la MAC en mayúsculas separada por dos puntos). null si no es ninguna.
         */
        fun equipo(texto: String): Pair<String, String>? {
            val t = texto.trim()
            Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").find(t)?.let { m ->
                if (m.groupValues.drop(1).all { it.toInt() in 0..255 }) return "ip" to t
            }
            // Keeps only hex characters, so a MAC such as "AA:BB:CC:DD:EE:FF" yields 12 of them;
            // the checks below decide whether the other characters are acceptable.
            val hex = t.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            // Only separators from ":-. " may appear besides letters and digits, so
            // "AA:BB:CC:DD:EE:FF", "aabb.ccdd.eeff" and "AA-BB-CC-DD-EE-FF" all pass, while text
            // with other punctuation is rejected even when it holds 12 hex digits.
            if (hex.length == 12 && t.filterNot { it.isLetterOrDigit() }.all { it in ":-. " }) {
                // Letras fuera de a-f: no es una MAC.
                if (t.none { it.isLetter() && it.lowercaseChar() !in 'a'..'f' })
                    // Builds the canonical form, for example "aabb.ccdd.eeff" gives "AABBCCDDEEFF"
                    // and then "AA:BB:CC:DD:EE:FF".
                    return "mac" to hex.uppercase().chunked(2).joinToString(":")
            }
            return null
        }

        /** Cambia la clave del usuario admin con una conexión propia. */
        fun cambiarClaveAdmin(host: String, puerto: Int, usuario: String, claveActual: String, nueva: String): List<Map<String, String>> =
            RouterOsApi.conectar(host, usuario, claveActual, puerto).use { a ->
                val user = a.comando("/user/print", consulta = listOf("name=$usuario")).first()
                // first() throws if the user does not exist. The connection opened with the
                // current password is closed by use{} in every case.
                a.comando("/user/set", mapOf(".id" to user[".id"].orEmpty(), "password" to nueva))
            }

        /** Reinicia el router; el error de la orden queda en el resultado (la conexión se corta al reiniciar). */
        fun reiniciar(host: String, puerto: Int, usuario: String, clave: String): Result<List<Map<String, String>>> =
            RouterOsApi.conectar(host, usuario, clave, puerto).use { a -> runCatching { a.comando("/system/reboot") } }

        /** Guarda un respaldo sin cifrar con la fecha en el nombre y devuelve el nombre del archivo. */
        fun copiaSeguridad(host: String, puerto: Int, usuario: String, clave: String): String =
            RouterOsApi.conectar(host, usuario, clave, puerto).use { a ->
                val nombre = "pinzona-respaldo-" + SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
                // The router adds ".backup" to the name, which is why the returned name includes
                // it.
                a.comando("/system/backup/save", mapOf("name" to nombre, "dont-encrypt" to "yes"))
                "$nombre.backup"
            }
    }
}
