package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import java.security.SecureRandom
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.random.asKotlinRandom

/**
 * PinZona — Internet por Fibra (clientes del servicio).
 *
 * Servidor PPPoE para los clientes de fibra: velocidad por perfil, corte automático por fecha
 * (falta de pago) que corre en el propio router y una página de aviso que sirve el router mismo.
 * La fecha de corte vive en el comentario de cada secreto.
 *
 * Todo lo que prende PinZona lleva el comentario `PinZona: fibra`, así [quitarServidor] lo encuentra.
 */
object Fibra {

    /**
     * Everything is found again by prefix with this text, so renaming it leaves old items behind
     * on the router.
     */
    const val TAG = "PinZona: fibra"

    /** Nombre exacto del servicio PPPoE, para distinguirlo de cualquier otro servidor PPPoE del router. */
    const val SERVICIO = "PinZona"

    const val POOL = "pz-fibra"                    // IPs que se entregan a los clientes
    const val PRE_PLAN = "pz-fibra-"               // perfil de cada plan: pz-fibra-max20, ...
    const val CORTE = "pz-fibra-corte"             // perfil para clientes cortados (no se toca como plan)
    const val CORTADOS = "pz-fibra-cortados"       // address-list para el filtro y el desvío web
    const val TAREA = "pz-fibra-corte"             // script + schedule
    const val PUERTO_PAGINA = "8099"

    /**
     * yyyyMMdd is the same 8-digit number the router script reads after "|corte=". Changing it
     * breaks the automatic cut.
     */
    private val F = DateTimeFormatter.BASIC_ISO_DATE

    // ── modelo ───────────────────────────────────────────────────────────────────────────────

    data class Servidor(
        val interfaz: String,
        val red: String,       // 10.20.0.0/16
        val local: String,     // 10.20.0.1
        val activo: Boolean,   // enabled, no disabled
        val pagina: Boolean,   // nat redirect a la página de corte
        val tarea: Boolean,    // scheduler que corta a los vencidos
    )

    data class Plan(
        val perfil: String,
        val nombre: String,
        val bajada: Double,
        val subida: Double,
        val precio: Double,
        val clientes: Int = 0,
    )

    data class Cliente(
        val id: String,             // .id del secreto
        val usuario: String,
        val nombre: String,
        val telefono: String,
        val plan: String,           // perfil
        val corte: LocalDate?,      // día en que se corta
        val cortado: Boolean,       // perfil == pz-fibra-corte
        val desactivado: Boolean,
        val onu: String,
        val marca: String,
        val mac: String,            // caller-id
        val conectado: Boolean = false,
        val ip: String = "",
        val tiempo: String = "",
        val equipo: String = "",
    ) {
        /**
         * The cut day itself already counts as vencido. vencePronto covers the three days before
         * it.
         */
        val vencido: Boolean get() = corte != null && !LocalDate.now().isBefore(corte)
        val vencePronto: Boolean get() = corte != null && !vencido &&
            !LocalDate.now().plusDays(3).isBefore(corte)
    }

    data class Interfaz(
        val nombre: String,
        val tipo: String,       // ether, vlan, bridge, ...
        val problema: String?,  // por qué no se puede usar ahora mismo (o null si se puede)
        val detalle: String,    // clase de puerto, dirección, cable y comentario
    )

    data class Red(val red: String, val local: String, val desde: String, val hasta: String)

    data class Estado(
        val servidor: Servidor?,
        val planes: List<Plan>,
        val clientes: List<Cliente>,
        val interfaces: List<Interfaz>,
    )

    // ── leer ─────────────────────────────────────────────────────────────────────────────────

    fun leer(api: RouterOsApi): Estado {
        // Los puertos se leen aparte: decir por qué uno no sirve necesita saber en qué puente anda,
        // si el hotspot lo tiene, si el balanceo le puso una IP. Si algo de eso falla, no tumba la pantalla.
        val ifs = interfaces(api)

        val srv = api.comando("/interface/pppoe-server/server/print")
            .firstOrNull { it["service-name"] == SERVICIO }
        val pool = api.comando("/ip/pool/print").firstOrNull { it["name"] == POOL }
        /**
         * The corte profile shares the prefix but is not a plan, so it is left out here.
         */
        val perfiles = api.comando("/ppp/profile/print").filter { it["name"]?.startsWith(PRE_PLAN) == true && it["name"] != CORTE }
        val secrets = api.comando("/ppp/secret/print").filter { it["comment"]?.startsWith(TAG) == true }
        // Quién está conectado ahora mismo: cruzamos por usuario.
        val activos = api.comando("/ppp/active/print").associateBy { it["name"].orEmpty() }

        val servidor = srv?.let {
            // The router address is taken from the first plan profile. With no plans it stays
            // empty.
            val local = perfiles.firstOrNull()?.get("local-address") ?: ""
            // la red sale del comentario del pool (lo guardamos ahí al crear) o, si no está, de sus rangos
            Servidor(
                interfaz = it["interface"].orEmpty(),
                red = pool?.get("comment")?.substringAfter("red=", "")?.takeIf { x -> x.isNotBlank() }
                    ?: pool?.get("ranges").orEmpty(),
                local = local,
                activo = it["disabled"] != "true",
                pagina = api.comando("/ip/firewall/nat/print").any { n -> n["comment"] == "$TAG página de corte" },
                tarea = api.comando("/system/scheduler/print").any { s -> s["name"] == TAREA },
            )
        }

        val clientes = secrets.map { s ->
            val c = s["comment"].orEmpty()
            // Live sessions are matched to secrets by user name only.
            val a = activos[s["name"].orEmpty()]
            Cliente(
                id = s[".id"].orEmpty(),
                usuario = s["name"].orEmpty(),
                nombre = campo(c, "nombre"),
                telefono = campo(c, "tel"),
                plan = campo(c, "plan").ifBlank { s["profile"].orEmpty() },
                corte = runCatching { LocalDate.parse(campo(c, "corte"), F) }.getOrNull(),
                cortado = s["profile"] == CORTE,
                desactivado = s["disabled"] == "true",
                onu = campo(c, "onu"),
                marca = campo(c, "marca"),
                mac = s["caller-id"].orEmpty(),
                conectado = a != null,
                ip = a?.get("address").orEmpty(),
                tiempo = a?.get("uptime").orEmpty(),
                equipo = a?.get("caller-id").orEmpty(),
            )
        }.sortedBy { it.nombre.ifBlank { it.usuario }.lowercase() }

        val planes = perfiles.map { p ->
            val rl = p["rate-limit"].orEmpty().substringBefore(' ').split('/')
            // Pulls the plan name back out of the comment format written by guardarPlan. If it
            // isn't there, the profile name without the prefix is used.
            val nombre = p["comment"].orEmpty().substringAfter("$TAG plan · ", "").substringBefore(" · precio=")
                .ifBlank { p["name"]!!.removePrefix(PRE_PLAN) }
            Plan(
                perfil = p["name"]!!,
                nombre = nombre,
                bajada = Velocidad.mb(rl.getOrElse(1) { "" }),
                subida = Velocidad.mb(rl.getOrElse(0) { "" }),
                precio = (p["comment"].orEmpty().substringAfter("precio=", "0")).toDoubleOrNull() ?: 0.0,
                clientes = clientes.count { c -> c.plan == p["name"] },
            )
        }

        return Estado(servidor, planes, clientes, ifs)
    }

    /**
     * Las interfaces que se pueden meter a Fibra, cada una con el motivo si no se puede.
     *
     * No es solo que estén vacías: un puerto que ya entrega el hotspot, que está dentro de un puente
     * o por el que sale el balanceo dejaría ese otro servicio caído si lo usamos para fibra. Y si
     * otro servidor PPPoE del router ya corre en ese puerto, la app no tiene por qué borrarlo ni tumbarlo.
     *
     * Si falla alguna de las lecturas de apoyo, se sigue sin ella.
     */
    fun interfaces(api: RouterOsApi): List<Interfaz> {
        // puertos que ya salen a internet (esa interfaz está en la lista WAN)
        val wan = runCatching { api.comando("/interface/list/member/print") }.getOrDefault(emptyList())
            .filter { it["list"] == "WAN" }.mapNotNull { it["interface"] }.toSet()
        val hs = runCatching { api.comando("/ip/hotspot/print") }.getOrDefault(emptyList())
            .mapNotNull { it["interface"] }.toSet()
        val puertos = runCatching { api.comando("/interface/bridge/port/print") }.getOrDefault(emptyList())
            .associate { it["interface"].orEmpty() to it["bridge"].orEmpty() }
        // miramos quién trae la IP del balanceo y quién tiene dhcp-client corriendo.
        val bal = runCatching { api.comando("/ip/address/print") }.getOrDefault(emptyList())
            .filter { it["comment"].orEmpty().startsWith("PinZona: balanceo") }
            .mapNotNull { it["interface"] }.toSet()
        val dhcpCli = runCatching { api.comando("/ip/dhcp-client/print") }.getOrDefault(emptyList())
            .mapNotNull { it["interface"] }.toSet()
        // Only the interface's first address goes into the detail.
        val dirs = runCatching { api.comando("/ip/address/print") }.getOrDefault(emptyList())
            .groupBy { it["interface"].orEmpty() }
        // Our own server is left out, so re-running configurar on the same port is not blocked by
        // itself.
        val srv = runCatching { api.comando("/interface/pppoe-server/server/print") }.getOrDefault(emptyList())
            .filter { it["service-name"] != SERVICIO }.mapNotNull { it["interface"] }.toSet()

        return api.comando("/interface/print")
            .filter { it["type"] in setOf("ether", "vlan", "bridge", "sfp", "combo") || it["type"]?.startsWith("ether") == true }
            .filter { it["name"] != null && it["dynamic"] != "true" }
            .map { i ->
                val n = i["name"]!!
                // The first matching reason wins. A WAN port that is also in a bridge shows only
                // the WAN reason.
                val problema = when {
                    n in wan || n in dhcpCli -> "Es la entrada de internet (WAN)"
                    n in bal -> "Lo usa el balanceo"
                    n in hs -> "Tiene el hotspot de las fichas"
                    n in puertos -> "Está dentro del puente ${puertos[n]}"
                    n in srv -> "Ya tiene otro servidor PPPoE"
                    else -> null
                }
                Interfaz(
                    nombre = n,
                    tipo = i["type"].orEmpty(),
                    problema = problema,
                    detalle = listOfNotNull(
                        when (i["type"]) { "vlan" -> "VLAN"; "bridge" -> "Puente"; else -> "Puerto" },
                        dirs[n]?.firstOrNull()?.get("address"),
                        if (i["running"] == "true") "con cable" else "sin cable",
                        i["comment"]?.takeIf { c -> c.isNotBlank() },
                    ).joinToString(" · "),
                )
            }
            .sortedWith(
                // los que sirven arriba y los que no al final, marcados.
                compareBy<Interfaz> { it.problema != null }
                    .thenBy { it.nombre },
            )
    }

    /**
     * Crea una VLAN sobre [puerto] para la OLT y devuelve su nombre, así se puede servir fibra
     * en un puerto que no se puede usar directo.
     */
    fun crearVlan(api: RouterOsApi, puerto: String, id: Int): String {
        // PinZona va de la VLAN 2 a la 4094: la 1 es la de fábrica (mejor dejarla) y la 4095 no existe.
        if (id !in 2..4094) throw RouterOsError("El número de VLAN va de 2 a 4094.")
        val nombre = "pz-fibra-vlan$id"
        if (api.comando("/interface/vlan/print").any { it["vlan-id"] == id.toString() && it["interface"] == puerto }) {
            throw RouterOsError("Ese puerto ya tiene la VLAN $id.")
        }
        api.agregar("/interface/vlan/add", mapOf(
            "name" to nombre, "vlan-id" to id.toString(), "interface" to puerto,
            "comment" to "$TAG VLAN de la OLT",
        ))
        return nombre
    }

    // ── red ──────────────────────────────────────────────────────────────────────────────────

    /**
     * De la red escrita (10.20.0.0/16) saca lo que usa RouterOS: la red, la IP del router (la
     * primera) y el rango que se reparte a los clientes (de la segunda a la penúltima).
     */
    fun red(cidr: String): Red {
        val m = Regex("""^(\d+)\.(\d+)\.(\d+)\.(\d+)/(\d+)$""").find(cidr.trim())
            ?: throw RouterOsError("Escribe la red así: 10.20.0.0/16")
        val o = m.groupValues.drop(1).take(4).map { it.toInt() }
        val prefijo = m.groupValues[5].toInt()
        // The /16 to /29 limit keeps a real client range. Even /29 leaves six usable addresses:
        // the router on the first and five for clients.
        if (o.any { it > 255 } || prefijo !in 16..29) {
            throw RouterOsError("La red debe ser de /16 a /29 (ej. 10.20.0.0/16 = 65 mil clientes).")
        }
        val base = o.fold(0L) { acc, b -> acc * 256 + b } and (0xFFFFFFFFL shl (32 - prefijo)) and 0xFFFFFFFFL
        val mascara = (0xFFFFFFFFL shl (32 - prefijo)) and 0xFFFFFFFFL
        val inicio = base
        val fin = base or (mascara.inv() and 0xFFFFFFFFL)
        fun ip(x: Long) = "${(x shr 24) and 255}.${(x shr 16) and 255}.${(x shr 8) and 255}.${x and 255}"
        return Red(
            red = "${ip(inicio)}/$prefijo",
            local = ip(inicio + 1),
            desde = ip(inicio + 2),
            hasta = ip(fin - 1),
        )
    }

    fun cruza(a: String, b: String): Boolean {
        fun rango(c: String): LongRange {
            val p = c.substringAfter('/', "32").toInt()
            val base = c.substringBefore('/').split('.').fold(0L) { acc, h -> acc * 256 + h.toLong() }
            val m = if (p == 0) 0L else (0xFFFFFFFFL shl (32 - p)) and 0xFFFFFFFFL
            val i = base and m
            return i..(i + (1L shl (32 - p)) - 1)
        }
        val ra = rango(a); val rb = rango(b)
        // Two closed ranges overlap exactly when each one starts at or before the other ends. One
        // network inside another also counts as crossing.
        return ra.first <= rb.last && rb.first <= ra.last
    }

    // ── prender ──────────────────────────────────────────────────────────────────────────────

    /**
     * Prende el servicio completo en [interfaz] y devuelve los pasos hechos. Todo va marcado
     * `PinZona: fibra`, así lo encuentra [quitarServidor].
     */
    fun configurar(
        api: RouterOsApi,
        interfaz: String,
        cidr: String,
        negocio: String,
        telefono: String,
        conPagina: Boolean,
    ): List<String> {
        // No se le cuelga fibra a cualquier puerto a ciegas: si ya lo usa otro servicio, lee el
        // motivo en la lista y elige otro.
        val puerto = interfaces(api).firstOrNull { it.nombre == interfaz }
            ?: throw RouterOsError("Ese puerto no existe en el router.")
        // Any reason from interfaces() stops the setup before anything is touched on the router.
        puerto.problema?.let {
            throw RouterOsError("No se puede usar $interfaz: ${it.lowercase()}. Escoge otro puerto o crea una VLAN.")
        }
        // The masquerade below and the WAN check in interfaces() both depend on this list.
        if (!api.comando("/interface/list/print").any { it["name"] == "WAN" }) {
            throw RouterOsError("Este router no tiene la lista WAN (el puerto de internet). Configúralo con PinZona primero.")
        }

        val r = red(cidr)

        // su red no puede cruzar con una que ya exista en el router
        api.comando("/ip/address/print").firstOrNull { ya ->
            // Las IP de las sesiones de los clientes (<pppoe-…>) no chocan: son de esta misma red.
            !(ya["dynamic"] == "true" && ya["interface"].orEmpty().startsWith("<pppoe-")) &&
                runCatching { cruza(ya["address"].orEmpty(), r.red) }.getOrDefault(false)
        }?.let {
            throw RouterOsError(
                "La red ${r.red} choca con ${it["address"]} (${it["interface"]}). " +
                    "Escoge otra, por ejemplo 10.30.0.0/16.",
            )
        }

        val pasos = mutableListOf<String>()

        // se quita lo de una vez anterior (sin tocar planes ni clientes) para no acumular nada.
        quitarServidor(api, dejarClientes = true)

        // el pool con las IPs de los clientes; la red queda en su comentario.
        api.agregar("/ip/pool/add", mapOf(
            "name" to POOL,
            "ranges" to "${r.desde}-${r.hasta}",
            "comment" to "$TAG red=${r.red}",
        ))

        // perfiles por plan: si ya están de antes (re-correr) se les ajusta la red para que sea esta.
        for (p in api.comando("/ppp/profile/print").filter { it["name"]?.startsWith(PRE_PLAN) == true }) {
            api.comando("/ppp/profile/set", mapOf(
                ".id" to p[".id"]!!,
                "local-address" to r.local,
                "remote-address" to POOL,
            ))
        }
        // Created only when missing, so an existing corte profile keeps its own settings apart
        // from the network set above.
        if (api.comando("/ppp/profile/print").none { it["name"] == CORTE }) {
            api.agregar("/ppp/profile/add", mapOf(
                "name" to CORTE,
                "local-address" to r.local,
                "remote-address" to POOL,
                "rate-limit" to "64k/64k",
                // quien entra con este perfil cae en la lista de cortados
                "address-list" to CORTADOS,
                "dns-server" to "1.1.1.1,8.8.8.8",
                "only-one" to "yes",
                "comment" to "$TAG corte por falta de pago",
            ))
        }

        // el servidor: quien no tenga plan propio entra con el perfil de corte.
        api.agregar("/interface/pppoe-server/server/add", mapOf(
            "service-name" to SERVICIO,
            "interface" to interfaz,
            "authentication" to "pap,chap,mschap1,mschap2",
            "one-session-per-host" to "yes",
            "max-mtu" to "1480",
            "max-mru" to "1480",
            "keepalive-timeout" to "30",
            "default-profile" to CORTE,
            "disabled" to "no",
        ))
        pasos += "Servidor PPPoE «$SERVICIO» prendido en $interfaz"
        pasos += "Red de los clientes: ${r.red} (router ${r.local}, hasta ${cuentaIps(r.red)} clientes)"

        // salida a internet: si no hay ya un masquerade general hacia la WAN, se pone uno para esta red.
        if (api.comando("/ip/firewall/nat/print").none {
                // Any enabled srcnat masquerade with no source filter that goes out through WAN or
                // a named interface already covers this network, so none is added.
                it["chain"] == "srcnat" && it["action"] == "masquerade" && it["disabled"] != "true" &&
                    it["src-address"].isNullOrBlank() &&
                    (it["out-interface-list"] == "WAN" || !it["out-interface"].isNullOrBlank())
            }) {
            api.agregar("/ip/firewall/nat/add", mapOf(
                "chain" to "srcnat",
                "src-address" to r.red,
                "out-interface-list" to "WAN",
                "action" to "masquerade",
                "comment" to "$TAG salida a internet",
            ))
            pasos += "Salida a internet para ${r.red}"
        }

        pasos += cortes(api, r, negocio, telefono, conPagina)
        tarea(api)
        pasos += "Corte automático por fecha (cada hora, aunque la PC esté apagada)"
        return pasos
    }

    private fun cuentaIps(cidr: String): String {
        // Three addresses are subtracted: network, router and broadcast. Example: /16 gives 65536
        // - 3 = 65533, shown as "65.533".
        val ips = (1L shl (32 - cidr.substringAfter('/').toInt())) - 3 // red, router, broadcast
        return if (ips >= 1000) "%,d".format(ips).replace(',', '.') else ips.toString()
    }

    // ── corte ────────────────────────────────────────────────────────────────────────────────

    /**
     * Deja a los clientes cortados sin internet y, con [conPagina], les muestra el aviso de pago:
     *
     * 1. En la cadena **forward**: DNS deja pasar y el resto, a la basura.
     * 2. Con la página: el Web Proxy del router sirve el aviso y en la **nat** el puerto 80 de los
     *    cortados se desvía a ese proxy.
     *
     * Las reglas de filtro van antes de la primera regla no dinámica.
     */
    private fun cortes(
        api: RouterOsApi,
        r: Red,
        negocio: String,
        telefono: String,
        conPagina: Boolean,
    ): List<String> {
        val pasos = mutableListOf<String>()
        // Read once. Every rule is placed before this same rule, so rules added in sequence keep
        // their order: DNS accept, then drop, then input accept, then input drop.
        val primera = api.comando("/ip/firewall/filter/print")
            .firstOrNull { it["dynamic"] != "true" }?.get(".id")

        // una regla de filtro antes de la primera no dinámica
        fun filtro(m: Map<String, String>) =
            api.agregar("/ip/firewall/filter/add", m + (primera?.let { p -> mapOf("place-before" to p) } ?: emptyMap()))

        // 1 · dos reglas en la forward, en orden:
        //   a) DNS sale sí o sí;
        //   b) el resto, a la basura.
        filtro(mapOf(
            "chain" to "forward",
            "src-address-list" to CORTADOS,
            "protocol" to "udp",
            "dst-port" to "53",
            "action" to "accept",
            "comment" to "$TAG cortados: DNS",
        ))
        // Must come after the DNS accept. If the order flips, the cut clients lose name resolution
        // and the page redirect never fires.
        filtro(mapOf(
            "chain" to "forward",
            "src-address-list" to CORTADOS,
            "action" to "drop",
            "comment" to "$TAG cortados sin internet",
        ))
        pasos += "Los cortados se quedan sin internet"

        // Without the page, the cut clients only lose traffic and the router's proxy is not
        // touched.
        if (!conPagina) return pasos

        // 2 · el Web Proxy del router sirve la página. Si ya está prendido en otro puerto
        // para otra cosa, no se le mueve y se avisa.
        val proxy = api.comando("/ip/proxy/print").firstOrNull()
        // A proxy already running on another port is left alone, and the page step is skipped with
        // a note.
        if (proxy != null && proxy["enabled"] == "true" && proxy["port"] != PUERTO_PAGINA) {
            pasos += "No se puso la página de corte: el router ya usa su Web Proxy para otra cosa"
            return pasos
        }
        api.comando("/ip/proxy/set", mapOf("enabled" to "yes", "port" to PUERTO_PAGINA))
        // Earlier PinZona access entries are removed first so they don't pile up on each rerun.
        api.comando("/ip/proxy/access/print").filter { it["comment"]?.startsWith(TAG) == true }
            .forEach { api.comando("/ip/proxy/access/remove", mapOf(".id" to it[".id"]!!)) }
        // a la red de fibra el proxy le niega todo, y así le muestra su página de error (la de corte);
        // a nadie más se le sirve.
        api.agregar("/ip/proxy/access/add", mapOf(
            "src-address" to r.red,
            "action" to "deny",
            "comment" to "$TAG página de corte",
        ))
        // Catch-all deny after the fiber network entry: every request gets the error page, and no
        // one else can browse through the proxy.
        api.agregar("/ip/proxy/access/add", mapOf("action" to "deny", "comment" to "$TAG nadie más usa el proxy"))

        // solo los cortados pueden HABLARLE al router por ese puerto.
        filtro(mapOf(
            "chain" to "input",
            "protocol" to "tcp",
            "dst-port" to PUERTO_PAGINA,
            "src-address-list" to CORTADOS,
            "action" to "accept",
            "comment" to "$TAG proxy de la página de corte",
        ))
        // Drops everyone else on the page port. It only works because it sits after the accept
        // above.
        filtro(mapOf(
            "chain" to "input",
            "protocol" to "tcp",
            "dst-port" to PUERTO_PAGINA,
            "action" to "drop",
            "comment" to "$TAG proxy solo para cortados",
        ))

        // 3 · el desvío: todo lo que el cortado pida por el puerto 80 va al proxy del router.
        api.agregar("/ip/firewall/nat/add", mapOf(
            "chain" to "dstnat",
            "src-address-list" to CORTADOS,
            "protocol" to "tcp",
            "dst-port" to "80",
            "action" to "redirect",
            "to-ports" to PUERTO_PAGINA,
            "comment" to "$TAG página de corte",
        ))
        escribirPagina(api, negocio, telefono)
        pasos += "Página de corte: al abrir cualquier página les sale el aviso de pago"
        return pasos
    }

    /** La página de aviso de pago que ven los cortados. */
    fun pagina(negocio: String, telefono: String): String {
        // wa.me takes digits only, so spaces, dashes and the plus sign are removed. The visible
        // text keeps the number as written.
        val wa = telefono.takeIf { it.isNotBlank() }?.let {
            val solo = it.filter(Char::isDigit)
            """<a class="b" href="https://wa.me/$solo">Escribir al ${escaparHtml(it)}</a>"""
        }.orEmpty()
        return """<!doctype html><html lang="es"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>Servicio suspendido</title>
<style>body{margin:0;font-family:system-ui,sans-serif;background:#08122C;color:#fff;display:flex;min-height:100vh;align-items:center;justify-content:center}
.c{max-width:420px;margin:24px;padding:28px;border-radius:16px;background:#111c3a;text-align:center}h1{font-size:22px;margin:8px 0}p{color:#cfd6e6;line-height:1.5}
.b{display:inline-block;margin-top:14px;padding:12px 20px;border-radius:10px;background:#00CD87;color:#04241a;font-weight:700;text-decoration:none}</style></head>
<body><div class="c"><div style="font-size:44px">⚠️</div><h1>Tu internet está suspendido</h1>
<p>El servicio de <b>${escaparHtml(negocio.ifBlank { "tu proveedor de internet" })}</b> se suspendió por falta de pago.</p><p>Paga tu mensualidad y avísanos para reactivarlo al momento.</p>
$wa</div></body></html>"""
    }

    /**
     * Guarda la página en el router como archivo `webproxy/error.html`, la que muestra el Web
     * Proxy. Si ya existe, se reemplaza su contenido.
     */
    fun escribirPagina(api: RouterOsApi, negocio: String, telefono: String) {
        val ruta = "webproxy/error.html"
        val html = pagina(negocio, telefono)
        val existe = api.comando("/file/print").firstOrNull { it["name"] == ruta }
        if (existe != null) api.comando("/file/set", mapOf(".id" to existe[".id"]!!, "contents" to html))
        else api.comando("/file/add", mapOf("name" to ruta, "contents" to html))
    }

    /**
     * The & is replaced first so the &lt; and &gt; made afterwards are not escaped again.
     */
    private fun escaparHtml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * El scheduler vive en el ROUTER, no en la PC: corta a los vencidos cada hora aunque la
     * computadora del técnico esté apagada. La fecha del sistema se compara como AAAAMMDD
     * numérico, venga en el formato que venga.
     */
    fun tarea(api: RouterOsApi) {
        // The scheduler and script are removed by name before being added again, so only one of
        // each ever exists.
        api.comando("/system/scheduler/print").filter { it["name"] == TAREA }.forEach {
            api.comando("/system/scheduler/remove", mapOf(".id" to it[".id"]!!))
        }
        api.comando("/system/script/print").filter { it["name"] == TAREA }.forEach {
            api.comando("/system/script/remove", mapOf(".id" to it[".id"]!!))
        }
        api.agregar("/system/script/add", mapOf(
            "name" to TAREA,
            "policy" to "read,write,test",
            "source" to SCRIPT_CORTE,
            "comment" to "$TAG corte automático",
        ))
        api.agregar("/system/scheduler/add", mapOf(
            "name" to TAREA,
            "interval" to "1h",
            "start-time" to "startup",
            "on-event" to "/system script run $TAREA",
            "policy" to "read,write,test",
            "comment" to "$TAG corte automático",
        ))
    }

    // la fecha llega como "apr/09/2026" o como "2026-04-09"; se normaliza a AAAAMMDD.
    val SCRIPT_CORTE = """
        # PinZona: corta a los clientes de fibra que pasaron su fecha (no tocar)
        :local d [/system clock get date]
        :local hoy 0
        :if ([:pick ${'$'}d 4 5] = "-") do={ :set hoy [:tonum ([:pick ${'$'}d 0 4] . [:pick ${'$'}d 5 7] . [:pick ${'$'}d 8 10])] } else={
          :local m ([:find "janfebmaraprmayjunjulaugsepoctnovdec" [:pick ${'$'}d 0 3]] / 3 + 1)
          :set hoy (([:tonum [:pick ${'$'}d 7 11]] * 10000) + (${'$'}m * 100) + [:tonum [:pick ${'$'}d 4 6]])
        }
        :if (${'$'}hoy >= 20250101) do={
          :foreach s in=[/ppp secret find where comment~"^PinZona: fibra" and profile!="pz-fibra-corte"] do={
            :local c [/ppp secret get ${'$'}s comment]
            :local i [:find ${'$'}c "|corte="]
            :if ([:typeof ${'$'}i] = "num") do={
              :local f [:tonum [:pick ${'$'}c (${'$'}i + 7) (${'$'}i + 15)]]
              :if ([:typeof ${'$'}f] = "num" && ${'$'}f > 0 && ${'$'}hoy >= ${'$'}f) do={
                :local u [/ppp secret get ${'$'}s name]
                /ppp secret set ${'$'}s profile="pz-fibra-corte"
                :foreach a in=[/ppp active find where name=${'$'}u] do={ /ppp active remove ${'$'}a }
                :log info ("PinZona fibra: cortado " . ${'$'}u . " (fecha " . ${'$'}f . ")")
              }
            }
          }
        }
    """.trimIndent()

    // ── apagar ───────────────────────────────────────────────────────────────────────────────

    /**
     * Quita el servicio de fibra. Con [dejarClientes] NO toca los secretos de los clientes ni
     * los planes: apagar el servidor no es borrarlos. Sin él se borra todo.
     */
    fun quitarServidor(api: RouterOsApi, dejarClientes: Boolean) {
        // saca a los clientes de fibra que estén conectados ahora mismo
        for (a in api.comando("/ppp/active/print").filter { it["service"] == "pppoe" }) {
            // Only sessions whose secret carries the fibra tag are dropped. Other PPPoE users stay
            // connected.
            val secreto = api.comando("/ppp/secret/print", emptyMap(), listOf("name=${a["name"]}"))
                .any { (it["comment"] ?: "").startsWith(TAG) }
            if (secreto) runCatching { api.comando("/ppp/active/remove", mapOf(".id" to a[".id"]!!)) }
        }
        quitar(api, "/interface/pppoe-server/server") { it["service-name"] == SERVICIO }
        quitar(api, "/ip/firewall/filter") { it["comment"]?.startsWith(TAG) == true }
        quitar(api, "/ip/firewall/nat") { it["comment"]?.startsWith(TAG) == true }
        quitar(api, "/ip/proxy/access") { it["comment"]?.startsWith(TAG) == true }
        // apaga el Web Proxy solo si está en el puerto de la página de corte
        api.comando("/ip/proxy/print").firstOrNull()?.let {
            // Turned off only when it is still on the page port, so a proxy used for something
            // else is kept.
            if (it["port"] == PUERTO_PAGINA) runCatching {
                api.comando("/ip/proxy/set", mapOf("enabled" to "no", "port" to "8080"))
            }
        }
        quitar(api, "/system/scheduler") { it["name"] == TAREA }
        quitar(api, "/system/script") { it["name"] == TAREA }
        if (!dejarClientes) {
            quitar(api, "/ppp/secret") { it["comment"]?.startsWith(TAG) == true }
            quitar(api, "/ppp/profile") { it["name"]?.startsWith(PRE_PLAN) == true }
            // solo las VLAN que creó PinZona
            quitar(api, "/interface/vlan") { it["comment"]?.startsWith(TAG) == true }
        }
        // The pool is removed in both modes. configurar creates it again.
        quitar(api, "/ip/pool") { it["name"] == POOL }
    }

    /**
     * Each failed remove is ignored, so one locked item does not stop the rest of the teardown.
     */
    private fun quitar(api: RouterOsApi, ruta: String, cual: (Map<String, String>) -> Boolean) =
        api.comando("$ruta/print").filter(cual).forEach {
            runCatching { api.comando("$ruta/remove", mapOf(".id" to it[".id"]!!)) }
        }

    // ── planes ───────────────────────────────────────────────────────────────────────────────

    /**
     * Crea o actualiza un plan. El perfil guarda la velocidad; el precio y el nombre humano viven
     * en el comentario.
     */
    fun guardarPlan(
        api: RouterOsApi,
        nombre: String,
        bajada: Double,
        subida: Double,
        precio: Double,
        perfil: String? = null,
    ) {
        val n = nombre.trim()
        if (n.isBlank()) throw RouterOsError("Ponle nombre al plan (ej. Fibra 20 Megas).")
        if (bajada <= 0 || subida <= 0) throw RouterOsError("Escribe la bajada y la subida del plan.")

        val datos = mapOf(
            "rate-limit" to "${Velocidad.texto(subida)}/${Velocidad.texto(bajada)}",
            "only-one" to "yes",
            "dns-server" to "1.1.1.1,8.8.8.8",
            "local-address" to (api.comando("/ppp/profile/print", emptyMap(), listOf("name=$CORTE"))
                .firstOrNull()?.get("local-address") ?: "10.20.0.1"),
            "remote-address" to POOL,
            "comment" to "$TAG plan · ${limpio(n)} · precio=${precio.coerceAtLeast(0.0)}",
        )

        val viejo = perfil?.let { api.comando("/ppp/profile/print", emptyMap(), listOf("name=$it")).firstOrNull() }
        if (viejo == null) {
            // perfil nuevo con un nombre sacado del nombre del plan, sin repetir
            val base = PRE_PLAN + n.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(20).ifBlank { "plan" }
            var ruta = base
            var k = 2
            val usados = api.comando("/ppp/profile/print").mapNotNull { it["name"] }.toSet()
            // Adds -2, -3, … until the name is free. The corte profile name is never taken as a
            // plan.
            while (ruta in usados || ruta == CORTE) ruta = "$base-${k++}"
            api.agregar("/ppp/profile/add", mapOf("name" to ruta) + datos)
        } else {
            // plan existente: se le actualizan los datos
            api.comando("/ppp/profile/set", mapOf(".id" to viejo[".id"]!!) + datos)
        }
    }

    fun borrarPlan(api: RouterOsApi, perfil: String) {
        // Both the live profile and the plan in the comment count. A cut client still belongs to
        // their plan.
        if (api.comando("/ppp/secret/print").any { it["profile"] == perfil || campo(it["comment"].orEmpty(), "plan") == perfil }) {
            throw RouterOsError("Ese plan tiene clientes. Pásalos a otro plan primero.")
        }
        api.comando("/ppp/profile/print", emptyMap(), listOf("name=$perfil")).forEach {
            api.comando("/ppp/profile/remove", mapOf(".id" to it[".id"]!!))
        }
    }

    // ── clientes ─────────────────────────────────────────────────────────────────────────────

    /** Usuario sugerido a partir del nombre ("Juan Pérez" → juan.perez), único en el router. */
    fun usuarioSugerido(nombre: String, usados: Set<String>): String {
        // Accents are removed after NFD decomposition. Example: "Juan Pérez" becomes juan.perez.
        // Any other run of characters becomes one dot.
        val base = Normalizer.normalize(nombre.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9]+"), ".").trim('.').take(20).ifBlank { "cliente" }
        var u = base
        var k = 2
        // Repeats get a number: juan.perez2, juan.perez3, and so on.
        while (u in usados) u = "$base${k++}"
        return u
    }

    fun claveSugerida(): String {
        // 31 characters, 8 picks, drawn with SecureRandom.
        val letras = "abcdefghjkmnpqrstuvwxyz23456789" // sin l/o/i/0/1 para que se lea sin error
        val azar = SecureRandom().asKotlinRandom()
        return (1..8).map { letras.random(azar) }.joinToString("")
    }

    /** Crea o actualiza a un cliente. La clave vacía en una edición = la conserva. */
    fun guardarCliente(
        api: RouterOsApi,
        id: String?,
        usuario: String,
        clave: String,
        nombre: String,
        tel: String,
        plan: String,
        corte: LocalDate?,
        onu: String,
        marca: String,
        mac: String,
    ) {
        val u = usuario.trim()
        if (!u.matches(Regex("^[A-Za-z0-9._@-]{3,40}$"))) {
            throw RouterOsError("El usuario va sin espacios ni acentos (letras, números, punto o guion), de 3 a 40.")
        }
        // A new client needs a key. When editing, an empty key keeps the old one.
        if (id == null && clave.length < 4) throw RouterOsError("La clave debe tener al menos 4 letras o números.")
        if (clave.isNotEmpty() && !clave.matches(Regex("^[A-Za-z0-9._@#*+-]{4,40}$"))) {
            throw RouterOsError("La clave va sin espacios ni acentos.")
        }
        if (api.comando("/ppp/profile/print", emptyMap(), listOf("name=$plan")).isEmpty()) {
            throw RouterOsError("Escoge el plan del cliente.")
        }
        // Dashes are accepted as separators and become colons, in upper case.
        val mac0 = mac.trim().uppercase().replace('-', ':')
        if (mac0.isNotEmpty() && !mac0.matches(Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$"))) {
            throw RouterOsError("La MAC de la ONU va así: AA:BB:CC:11:22:33 (o déjala vacía).")
        }
        // el usuario no se repite entre los secretos PPP del router
        val otro = api.comando("/ppp/secret/print", emptyMap(), listOf("name=$u")).firstOrNull()
        // The same user name is allowed only when it belongs to the secret being edited.
        if (otro != null && otro[".id"] != id) throw RouterOsError("Ya hay un cliente con el usuario $u.")

        val antes = id?.let { i -> api.comando("/ppp/secret/print").firstOrNull { it[".id"] == i } }
        // si el cliente está cortado, editarlo no lo reactiva por accidente: se queda cortado
        val perfil = when {
            // An edit keeps a cut client cut. Only reactivar returns them to their plan.
            antes?.get("profile") == CORTE -> CORTE
            else -> plan
        }
        val datos = mapOf(
            "name" to u,
            "service" to "pppoe",
            "profile" to perfil,
            "caller-id" to mac0,
            "comment" to comentario(nombre, tel, plan, corte, onu, marca),
        ) + (if (clave.isNotEmpty()) mapOf("password" to clave) else emptyMap())

        if (antes != null) {
            api.comando("/ppp/secret/set", mapOf(".id" to id!!) + datos)
            // si cambió algo de la sesión (clave, usuario, plan), lo sacamos para que
            // reconecte con lo nuevo en vez de seguir con la sesión vieja.
            if (antes["profile"] != perfil || clave.isNotEmpty() || antes["name"] != u) {
                // Uses the old name, because the live session is still under that name.
                desconectar(api, antes["name"].orEmpty())
            }
        } else {
            api.agregar("/ppp/secret/add", datos)
        }
    }

    /** Saca al usuario su sesión ahora mismo (no toca los secretos). */
    fun desconectar(api: RouterOsApi, usuario: String) {
        api.comando("/ppp/active/print").filter { it["name"] == usuario }.forEach {
            runCatching { api.comando("/ppp/active/remove", mapOf(".id" to it[".id"]!!)) }
        }
    }

    /** Corta ahora mismo: lo manda al perfil de bloqueo y lo saca. */
    fun cortar(api: RouterOsApi, c: Cliente) {
        api.comando("/ppp/secret/set", mapOf(".id" to c.id, "profile" to CORTE))
        desconectar(api, c.usuario)
    }

    /**
     * Reactiva sumando [meses] a la fecha de corte anterior (no a hoy). Si esa fecha quedó más de
     * 10 días atrás, o no hay, se cuenta desde hoy.
     */
    fun reactivar(api: RouterOsApi, c: Cliente, meses: Long = 1): LocalDate {
        val hoy = LocalDate.now()
        // Example with today Mar 12: a cut date of Mar 5 stays as the base and gives Apr 5. A cut
        // date of Feb 20, more than 10 days back, counts from today and gives Apr 12.
        val base = c.corte?.takeIf { !it.isBefore(hoy.minusDays(10)) } ?: hoy
        val nueva = base.plusMonths(meses)
        api.comando("/ppp/secret/set", mapOf(
            ".id" to c.id,
            "profile" to c.plan,
            "disabled" to "no",
            "comment" to comentario(c.nombre, c.telefono, c.plan, nueva, c.onu, c.marca),
        ))
        desconectar(api, c.usuario)
        return nueva
    }

    fun borrarCliente(api: RouterOsApi, c: Cliente) {
        desconectar(api, c.usuario)
        api.comando("/ppp/secret/remove", mapOf(".id" to c.id))
    }

    // ── comentario ───────────────────────────────────────────────────────────────────────────

    /**
     * `PinZona: fibra|nombre=…|tel=…|plan=…|corte=AAAAMMDD|onu=…|marca=…`
     */
    fun comentario(nombre: String, tel: String, plan: String, corte: LocalDate?, onu: String, marca: String): String {
        return listOf(
            TAG,
            "nombre=${limpio(nombre)}",
            "tel=${limpio(tel)}",
            "plan=$plan",
            "corte=${corte?.format(F).orEmpty()}",
            "onu=${limpio(onu)}",
            "marca=${limpio(marca)}",
        ).joinToString("|")
    }

    /**
     * The first field with that key wins. The value is everything after the first "=".
     */
    private fun campo(c: String, k: String): String =
        c.split('|').firstOrNull { it.startsWith("$k=") }?.substringAfter('=').orEmpty()

    /**
     * A "|" is changed to "/" so it cannot split the comment into false fields. Quotes and
     * newlines are removed, and each field is capped at 60 characters.
     */
    private fun limpio(s: String) = s.replace("|", "/").replace("\"", "").replace("\n", " ").trim().take(60)
}
