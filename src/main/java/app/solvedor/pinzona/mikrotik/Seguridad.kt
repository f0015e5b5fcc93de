/*
 * Audits a RouterOS router through `api.comando` and returns a list of `Hallazgo` findings sorted
 * by severity. It can also apply some fixes and reverse them later. `revisar` builds the findings
 * from the input firewall chain, the services, the users, the version and the scheduler.
 * `arreglar` applies the fix for one finding id and returns a token that `deshacer` accepts to
 * reverse it. The firewall fix adds filter rules commented with `NOTA`. `revisar` reads that
 * comment as "blindado", and `deshacer` uses it to find and delete those rules. `wan()` is shared
 * by the audit and by the firewall fix, so both use the same idea of which interfaces face the
 * internet.
 */
package app.solvedor.pinzona.mikrotik

import app.solvedor.pinzona.data.tr
import java.util.Locale

/**
 * Revisión del "portón" como un consejero. Encuentra el agujero más común —la interfaz del
 * router hacia internet sin cerrar— sin importar cómo esté armado el firewall.
 */
class Seguridad(private val api: RouterOsApi) {

    /**
     * The declaration order matters: `revisar` sorts by `ordinal`, so `ROJO` findings come first
     * and `VERDE` findings come last.
     */
    enum class Nivel { ROJO, AMARILLO, VERDE }

    /**
     * `id` is the key that `arreglar` accepts. A null `arreglo` means the finding has no automatic
     * fix.
     */
    data class Hallazgo(
        val id: String,
        val nivel: Nivel,
        val titulo: String,
        val detalle: String,
        val arreglo: String? = null,
    )

    // --- Detección de la(s) salida(s) a internet ------------------------------------------
    fun wan(): List<String> {
        /**
         * The set keeps interfaces in the order they are first seen and drops duplicates when
         * DHCP, PPPoE and the default route name the same interface.
         */
        val s = LinkedHashSet<String>()
        /**
         * Each source is wrapped on its own, so a failing menu adds nothing and the remaining
         * sources are still queried.
         */
        runCatching {
            api.comando("/ip/dhcp-client/print").forEach {
                if (it["disabled"] != "true") it["interface"]?.let(s::add)
            }
        }
        runCatching {
            api.comando("/interface/pppoe-client/print").forEach {
                if (it["disabled"] != "true") it["name"]?.let(s::add)
            }
        }
        runCatching {
            api.comando("/ip/route/print", consulta = listOf("dst-address=0.0.0.0/0")).forEach { r ->
                r["immediate-gw"]?.substringAfter('%', "")?.takeIf { it.isNotBlank() }?.let(s::add)
            }
        }
        /**
         * Removes tunnel interfaces by lowercase prefix. For example, "WG-casa" becomes "wg-casa",
         * starts with "wg" and is dropped.
         */
        return s.filterNot { nombre ->
            TUNELES.any { nombre.lowercase(Locale.ROOT).startsWith(it) }
        }
    }

    // --- Qué dice cada puerta --------------------------------------------------------------
    private fun servicios(): List<Map<String, String>> =
        api.comando("/ip/service/print")
            .filter { it["address"] != null || it["name"] in setOf("telnet", "ftp", "winbox", "api", "api-ssl", "www", "www-ssl", "ssh") }
            .distinctBy { it["name"] }

    // --- Puerta hacia afuera: que cubra toda la interfaz de salida y la clasifica ----------
    // Rojo: hay salida a internet y NADA lo bloquea → alguien de internet entra al router.
    // Verde: un bloqueo cubre todo lo que llega de internet, o está el blindaje de PinZona.
    fun revisar(): List<Hallazgo> {
        val hallazgos = mutableListOf<Hallazgo>()
        val w = wan()
        // Only enabled, non-dynamic input rules are kept, in the order the router returns them.
        // That order is what the indexes below compare.
        val input = api.comando("/ip/firewall/filter/print", consulta = listOf("chain=input"))
            .filter { it["disabled"] != "true" && it["dynamic"] != "true" }

        // A `NOTA` drop rule counts as protection no matter where it sits in the chain.
        val blindado = input.any { it["comment"] == NOTA && it["action"] == "drop" }
        val condiciones = listOf(
            "in-interface", "in-interface-list", "src-address", "src-address-list", "protocol",
            "dst-port", "port", "hotspot", "dst-address", "dst-address-list", "connection-state",
            "connection-nat-state", "src-mac-address", "ipsec-policy", "packet-mark", "connection-mark",
        )
        // A rule with none of these keys set matches every packet. Any other fields on the rule
        // are ignored by this check.
        fun sinCondiciones(r: Map<String, String>) = condiciones.all { r[it].isNullOrBlank() }
        // Returns -1 when there is no accept-everything rule.
        val idxAceptarTodo = input.indexOfFirst { it["action"] == "accept" && sinCondiciones(it) }
        // Regla cuyas únicas condiciones son la interfaz de entrada, y esta apunta a internet.
        fun soloWan(r: Map<String, String>) =
            condiciones.filter { !r[it].isNullOrBlank() }
                .let { c -> c.isNotEmpty() && c.all { it == "in-interface" || it == "in-interface-list" } &&
                    (r["in-interface"] in w || (r["in-interface-list"] ?: "").contains("WAN", true) ||
                        (r["in-interface-list"]?.startsWith("!") == true)) }
        // Looks for the first drop rule that either matches everything or is limited only to a WAN
        // interface, a list whose name contains "WAN", or a negated list such as "!LAN".
        val idxCierre = input.indexOfFirst { it["action"] == "drop" && (sinCondiciones(it) || soloWan(it)) }
        // The chain counts as protected when the closing drop comes before any accept-everything
        // rule. For example, an accept-all at index 2 and a drop at index 5 is not protected. A
        // drop at index 1 with no accept-all is protected.
        val protegido = blindado ||
            (idxCierre >= 0 && (idxAceptarTodo < 0 || idxCierre < idxAceptarTodo))

        // Puertos que algún accept deja pasar desde cualquier parte (de cara a internet):
        val abiertosAInternet = input.filter { r ->
            r["action"] == "accept" &&
                r["in-interface"].isNullOrBlank() && r["in-interface-list"].isNullOrBlank() &&
                r["src-address"].isNullOrBlank() && r["src-address-list"].isNullOrBlank() &&
                r["hotspot"].isNullOrBlank()
        }.mapNotNull { when (it["dst-port"]) {
            "22" -> "SSH (22)"; "80" -> "web (80)"; "8291" -> "Winbox (8291)"; "8728" -> "API (8728)"; else -> null
        } }

        // With no WAN found, the result is `AMARILLO` whatever the rules say. Only when a WAN
        // exists can the result be `VERDE` or `ROJO`.
        hallazgos += if (w.isEmpty()) Hallazgo("puerta", Nivel.AMARILLO, "No se encontró la salida a internet",
            "No hay cliente DHCP/PPPoE ni ruta por defecto clara; revisa la configuración a mano.")
        else if (protegido) Hallazgo("puerta", Nivel.VERDE, "El router está cerrado a internet",
            "Lo que llega de internet (${w.joinToString()}) no puede entrar al router." +
                (if (blindado) " (Blindaje de PinZona activo)" else ""))
        else Hallazgo("puerta", Nivel.ROJO, "El router acepta conexiones desde internet",
            "No hay un bloqueo para lo que llega por ${w.joinToString()}" +
                (if (abiertosAInternet.isNotEmpty()) " y hay reglas que dejan pasar ${abiertosAInternet.joinToString()} desde cualquier lugar" else "") +
                ". Con Starlink casi nadie llega, pero con otro proveedor cualquiera podría intentar adivinar tus claves.",
            arreglo = "Cerrar la puerta de internet (no toca el WiFi de los clientes)")

        // Servicios en claro
        val svc = servicios().associateBy { it["name"] ?: "" }
        // Only a literal "false" counts as enabled, so a service without a `disabled` field is not
        // reported.
        val viejos = listOf("telnet", "ftp").filter { svc[it]?.get("disabled") == "false" }
        hallazgos += if (viejos.isNotEmpty()) Hallazgo("viejos", Nivel.AMARILLO,
            "Servicios viejos prendidos: " + viejos.joinToString(", ") { it.uppercase() },
            "Mandan las claves sin cifrar y casi nadie los usa.", arreglo = "Apagar " + viejos.joinToString(" y ") { it.uppercase() })
        else Hallazgo("viejos", Nivel.VERDE, "Telnet y FTP apagados", "Bien: esos servicios viejos no están activos.")

        // Bandwidth Test
        val btest = runCatching {
            // Only the first entry is read. A failed query counts as "not enabled".
            api.comando("/tool/bandwidth-server/print").firstOrNull()?.get("enabled") == "true"
        }.getOrDefault(false)
        if (btest) hallazgos += Hallazgo("btest", Nivel.AMARILLO, "Prueba de velocidad del router abierta",
            "El servidor de 'bandwidth test' está prendido; se usa para atacar o gastar tu internet.", arreglo = "Apagarlo")

        // SOCKS (clásico de malware) y Web Proxy prendidos
        val socks = runCatching { api.comando("/ip/socks/print").firstOrNull()?.get("enabled") == "true" }.getOrDefault(false)
        // SOCKS is the only service check here that reports `ROJO`.
        if (socks) hallazgos += Hallazgo("socks", Nivel.ROJO, "SOCKS encendido",
            "Casi siempre lo prende un virus para usar tu router como puente.", arreglo = "Apagar SOCKS")
        // This finding has no `arreglo`, so the UI offers no automatic fix for the proxy.
        val proxy = runCatching { api.comando("/ip/proxy/print").firstOrNull()?.get("enabled") == "true" }.getOrDefault(false)
        if (proxy) hallazgos += Hallazgo("proxy", Nivel.AMARILLO, "Web Proxy encendido",
            "Si no lo prendiste tú, puede ser un virus. Revísalo en IP → Web Proxy.")

        // Usuario admin y cuántos con acceso total
        val usuarios = api.comando("/user/print").filter { it["disabled"] != "true" }
        // Only enabled users are considered, so a disabled "admin" is not reported.
        if (usuarios.any { it["name"] == "admin" }) hallazgos += Hallazgo("admin", Nivel.AMARILLO,
            "Existe el usuario \"admin\"", "Es el primer nombre que prueban los robots. Lo ideal: crear otro usuario con acceso total y desactivar \"admin\".")
        val totales = usuarios.filter { it["group"] == "full" }.mapNotNull { it["name"] }
        // More than three full-access users gives `AMARILLO`. For example, four names gives
        // `AMARILLO` and three gives `VERDE`.
        hallazgos += Hallazgo("usuarios", if (totales.size > 3) Nivel.AMARILLO else Nivel.VERDE,
            "Usuarios con acceso total: ${totales.size}", totales.joinToString(", ").ifBlank { "Ninguno" } +
                ". Confirma que los reconoces a todos; si hay uno que no, bórralo y cambia tu clave.")

        // Versión vieja
        val ver = api.comando("/system/resource/print").firstOrNull()?.get("version").orEmpty()
        // "6.48.6 (stable)" splits on '.' and ' ' into 6 and 48. "7.12" gives 7 and 12. An empty
        // or unparsable version gives 0 and 0.
        val (ma, mi) = ver.split('.', ' ').let { (it.getOrNull(0)?.toIntOrNull() ?: 0) to (it.getOrNull(1)?.toIntOrNull() ?: 0) }
        // 6.48 fails because mi < 49, so it is `ROJO`. 6.49 passes. Any 7.x passes because ma !=
        // 6. 0.0 is `ROJO`.
        hallazgos += if (ma >= 6 && (ma != 6 || mi >= 49)) Hallazgo("version", Nivel.VERDE, "RouterOS $ver", "Versión con los arreglos de seguridad importantes.")
        else Hallazgo("version", Nivel.ROJO, "RouterOS muy viejo ($ver)",
            "Tiene fallas conocidas que usan los virus. Actualiza a la 6.49 o a la 7.")

        // Tareas programadas sospechosas (descargas o creación de usuarios)
        val raros = runCatching {
            api.comando("/system/scheduler/print").filter { s ->
                val nombre = s["name"].orEmpty(); val ev = s["on-event"].orEmpty()
                // Names starting with "pz-" or "mkt_" are skipped. The remaining tasks are flagged
                // when their script uses fetch (unless it mentions "mikroticket"), "/user add" or
                // "socks". All matches ignore case.
                !nombre.startsWith("pz-") && !nombre.startsWith("mkt_") && (
                    (ev.contains("fetch", true) && !ev.contains("mikroticket", true)) ||
                        ev.contains("/user add", true) || ev.contains("socks", true))
            }.mapNotNull { it["name"] }
        }.getOrDefault(emptyList())
        // A failed scheduler query gives an empty list, so no finding is added.
        if (raros.isNotEmpty()) hallazgos += Hallazgo("tareas", Nivel.AMARILLO, "Tareas programadas para revisar",
            "Estas tareas descargan cosas o crean usuarios: ${raros.joinToString()}. Si no las pusiste tú, bórralas (System → Scheduler).")

        // Lo más grave va primero.
        return hallazgos.sortedBy { it.nivel.ordinal }
    }

    /** Aplica el arreglo y devuelve un dato para deshacerlo. */
    fun arreglar(id: String): String = when (id) {
        "puerta" -> { cerrarPuerta(); "puerta" }
        "viejos" -> {
            // Only services that are currently enabled are turned off. That way the token lists
            // exactly what undo should turn back on.
            val apagados = servicios().filter { it["name"] in setOf("telnet", "ftp") && it["disabled"] == "false" }
            // A missing ".id" is sent as "".
            apagados.forEach { api.comando("/ip/service/set", mapOf(".id" to (it[".id"] ?: ""), "disabled" to "yes")) }
            "servicios:" + apagados.joinToString(",") { it["name"] ?: "" }
        }
        "btest" -> { api.comando("/tool/bandwidth-server/set", mapOf("enabled" to "no")); "btest" }
        "socks" -> { api.comando("/ip/socks/set", mapOf("enabled" to "no")); "socks" }
        else -> ""
    }

    /** Vuelve atrás un arreglo usando el dato que devolvió [arreglar]. */
    fun deshacer(cosa: String) {
        // Tokens that match no branch, including the "" that `arreglar` returns for unknown ids,
        // do nothing.
        when {
            // Deletes every filter rule whose comment is `NOTA`, in any chain. The whole chain is
            // listed, not only input.
            cosa == "puerta" -> api.comando("/ip/firewall/filter/print").filter { it["comment"] == NOTA }
                .forEach { api.comando("/ip/firewall/filter/remove", mapOf(".id" to (it[".id"] ?: ""))) }
            cosa.startsWith("servicios:") -> {
                // "servicios:telnet,ftp" becomes {telnet, ftp}. "servicios:" becomes an empty set,
                // so nothing is changed.
                val n = cosa.removePrefix("servicios:").split(',').filter(String::isNotBlank).toSet()
                servicios().filter { it["name"] in n }.forEach { api.comando("/ip/service/set", mapOf(".id" to (it[".id"] ?: ""), "disabled" to "no")) }
            }
            // The server is turned back on without checking its state before the fix.
            cosa == "btest" -> api.comando("/tool/bandwidth-server/set", mapOf("enabled" to "yes"))
            cosa == "socks" -> api.comando("/ip/socks/set", mapOf("enabled" to "yes"))
        }
    }

    // --- El blindaje de la puerta ----------------------------------------------------------
    private fun cerrarPuerta() {
        // Removing the earlier rules first keeps repeated calls from piling up duplicate rule
        // sets.
        deshacer("puerta") // limpia un cierre anterior nuestro antes de poner uno nuevo
        val w = wan()
        // The error is thrown before any rule is added, so the chain is left without our rules.
        if (w.isEmpty()) throw RouterOsError(tr("No se encontró la salida a internet del router."))

        // A failed WireGuard query gives no ports, and then the UDP accept rule is skipped.
        val puertosWg = runCatching {
            api.comando("/interface/wireguard/print").mapNotNull { it["listen-port"] }.distinct()
        }.getOrDefault(emptyList())
        val redes = api.comando("/ip/address/print").filter { it["interface"] in w && it["disabled"] != "true" }
            .mapNotNull { d -> d["network"]?.let { it + "/" + d["address"].orEmpty().substringAfter('/') } }

        // Por cada salida: pasa lo ya establecido, el ping, WireGuard y las redes propias;
        // lo demás se corta. Todo va antes de la primera regla existente.
        val primera = api.comando("/ip/firewall/filter/print").firstOrNull()?.get(".id")
        // `primera` is read after the old rules were removed, so it points to a surviving rule.
        // Each new rule goes just before that same rule, so the new rules keep the order they were
        // added in, ahead of everything else.
        fun regla(m: Map<String, String>): String =
            api.agregar("/ip/firewall/filter/add", m + mapOf("chain" to "input", "comment" to NOTA) +
                (if (primera != null) mapOf("place-before" to primera) else emptyMap()))
        // Each WAN interface gets its accept rules first and its drop rule last. The drop must
        // come after them or it would cut established traffic, ping, WireGuard and the local
        // networks.
        w.forEach { i ->
            regla(mapOf("in-interface" to i, "connection-state" to "established,related,untracked", "action" to "accept"))
            regla(mapOf("in-interface" to i, "protocol" to "icmp", "action" to "accept"))
            // All ports go into one rule, for example "51820,13231".
            if (puertosWg.isNotEmpty()) regla(mapOf("in-interface" to i, "protocol" to "udp", "dst-port" to puertosWg.joinToString(","), "action" to "accept"))
            redes.forEach { r -> regla(mapOf("in-interface" to i, "src-address" to r, "action" to "accept")) }
            // This catch-all drop carries `NOTA`. That is what `revisar` detects as blindado and
            // what `deshacer("puerta")` removes.
            regla(mapOf("in-interface" to i, "action" to "drop"))
        }
    }

    companion object {
        /**
         * This comment is the only link between the rules we add, the audit check and the undo
         * step.
         */
        const val NOTA = "PinZona: blindaje"

        /**
         * Prefixes are compared against lowercased names, so they must stay lowercase.
         */
        private val TUNELES = listOf("wireguard", "wg", "pz-", "ovpn", "sstp", "l2tp", "pptp", "gre", "eoip", "ipip", "vpn", "back-to-home", "zerotier")
    }
}
