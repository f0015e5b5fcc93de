package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.mikrotik.RouterOsApi

/**
 * Filtrado de páginas en el router:
 * - Lista negra: la página se rechaza (lista de direcciones, SNI y DNS estático).
 * - DNS familiar: bloquea contenido para adultos (1.1.1.3).
 * - Lista blanca: páginas libres en el walled garden y en su propia lista.
 * - Prueba por tiempo: los minutos gratis solo muestran páginas libres.
 * - Horarios: bloqueos que se activan solos a ciertas horas.
 * Todo se marca con el comentario "PinZona: filtro" para poder borrarlo sin tocar nada más.
 */
object Filtro {

    const val NOTA = "PinZona: filtro"
    private const val LISTA_BLOQUEO = "pz-bloqueo"
    private const val LISTA_LIBRES = "pz-libres"
    private const val LISTA_PRUEBA = "pz-prueba"
    /**
     * Same text as the list name, but a user profile and an address list are separate names on the
     * router.
     */
    private const val PERFIL_PRUEBA = "pz-prueba"

    /** DNS familiar de Cloudflare (1.1.1.3 y 1.0.0.3): bloquea contenido para adultos. */
    val DNS_FAMILIA: List<String> = listOf("1.1.1.3", "1.0.0.3")

    /** Categorías listas para bloquear con un botón. */
    val categorias: Map<String, Pair<String, List<String>>> = mapOf(
        "pirateria" to ("Piratería, torrents y hackeo" to listOf(
            "thepiratebay.org", "1337x.to", "rarbg.to", "yts.mx", "torrentgalaxy.to",
            "limetorrents.lol", "nyaa.si", "kickasstorrents.to", "eztvx.to",
            "fitgirl-repacks.site", "utorrent.com", "bittorrent.com", "qbittorrent.org",
            "exploit-db.com", "hackforums.net", "cracked.io", "nulled.to",
        )),
        "redes" to ("Redes sociales" to listOf(
            "facebook.com", "fbcdn.net", "instagram.com", "cdninstagram.com",
            "tiktok.com", "tiktokcdn.com", "twitter.com", "x.com", "snapchat.com",
        )),
        "juegos" to ("Juegos en línea pesados" to listOf(
            "steampowered.com", "steamcontent.com", "epicgames.com", "roblox.com",
            "fortnite.com",
        )),
    )

    /** Normaliza una página tal como la escribe el dueño. */
    fun dominio(t: String): String {
        var s = t.trim().lowercase()
        s = s.substringAfter("://").substringBefore('/').substringBefore('?').substringBefore(':')
        s = s.removePrefix("www.").removePrefix("m.")
        return s.trim('.')
    }

    /**
     * State read back from the router by list names and "PinZona: filtro" comments, not from local
     * storage.
     */
    data class Estado(
        val bloqueados: List<String>,
        val libres: List<String>,
        val adultos: Boolean,
        /** Si todo el DNS de los clientes se redirige al router. */
        val dnsObligado: Boolean,
        val pruebaSoloLibres: Boolean,
        val pruebaMinutos: String,
        val pruebaEspera: String,
        val horarios: Map<String, String>,
    )

    /**
     * Each remove is tried on its own, so one failing entry does not stop the others. A missing
     * .id is sent as an empty string.
     */
    private fun borrar(api: RouterOsApi, ruta: String, filtro: (Map<String, String>) -> Boolean) =
        api.comando("$ruta/print").filter(filtro).forEach {
            runCatching { api.comando("$ruta/remove", mapOf(".id" to (it[".id"] ?: ""))) }
        }

    private fun hotspotInterfaz(api: RouterOsApi): String? =
        api.comando("/ip/hotspot/print").firstOrNull()?.get("interface")

    /**
     * An empty or missing version counts as not 7, which selects the regexp DNS path.
     */
    private fun v7(api: RouterOsApi): Boolean =
        (api.comando("/system/resource/print").firstOrNull()?.get("version") ?: "").startsWith("7")

    fun estado(api: RouterOsApi): Estado {
        val al = api.comando("/ip/firewall/address-list/print")
        val dns = api.comando("/ip/dns/print").firstOrNull()?.get("servers") ?: ""
        val nat = api.comando("/ip/firewall/nat/print")
        // Se usa el perfil que tiene asignado algún servidor hotspot, no uno cualquiera.
        val perfilSrv = api.comando("/ip/hotspot/profile/print").firstOrNull { p ->
            api.comando("/ip/hotspot/print").any { it["profile"] == p["name"] }
        }
        val reglas = api.comando("/ip/firewall/filter/print")
            .filter { (it["comment"] ?: "").startsWith("$NOTA: bloqueo ") }
        return Estado(
            bloqueados = al.filter {
                it["list"] == LISTA_BLOQUEO && it["dynamic"] != "true" &&
                    (it["comment"] ?: "").startsWith(NOTA)
            }.mapNotNull { it["comment"]?.substringAfter("$NOTA: ")?.substringBefore(' ') }
                .distinct().sorted(),
            libres = al.filter {
                it["list"] == LISTA_LIBRES &&
                    (it["comment"] ?: "").startsWith("$NOTA: libre ")
            }.mapNotNull { it["comment"]?.removePrefix("$NOTA: libre ") }
                .distinct().sorted(),
            adultos = DNS_FAMILIA.all { dns.contains(it) },
            dnsObligado = nat.any { it["comment"] == "$NOTA: DNS obligado" },
            pruebaSoloLibres = api.comando("/ip/hotspot/user/profile/print")
                .any { it["name"] == PERFIL_PRUEBA } &&
                perfilSrv?.get("trial-user-profile") == PERFIL_PRUEBA,
            pruebaMinutos = perfilSrv?.get("trial-uptime-limit") ?: "",
            pruebaEspera = perfilSrv?.get("trial-uptime-reset") ?: "",
            horarios = reglas.mapNotNull { r ->
                r["time"]?.let { t ->
                    (r["comment"] ?: "").removePrefix("$NOTA: bloqueo ") to t
                }
            }.toMap(),
        )
    }

    /** Regla general que corta las conexiones a las páginas de la lista de bloqueo. */
    private fun reglaGeneral(api: RouterOsApi) {
        // The general rule is added only once. It goes ahead of the current first rule, or at the
        // end if the table is empty.
        if (api.comando("/ip/firewall/filter/print").none { it["comment"] == "$NOTA: lista de bloqueo" }) {
            val primera = api.comando("/ip/firewall/filter/print").firstOrNull()?.get(".id")
            api.agregar(
                "/ip/firewall/filter/add",
                buildMap {
                    put("chain", "forward")
                    put("dst-address-list", LISTA_BLOQUEO)
                    put("action", "reject")
                    put("reject-with", "icmp-network-unreachable")
                    put("comment", "$NOTA: lista de bloqueo")
                    primera?.let { put("place-before", it) }
                },
            )
        }
    }

    /** Bloquea una página. [horario] es opcional y va en el campo time de la regla. */
    fun bloquear(api: RouterOsApi, sitio: String, horario: String? = null) {
        val d = dominio(sitio)
        require(d.contains('.')) { "Escribe una página válida, por ejemplo facebook.com" }
        // Removing first means calling again never duplicates entries and swaps an old schedule
        // for the new one.
        quitar(api, d) // reemplaza horario anterior si lo hubiera
        reglaGeneral(api)
        listOf(d, "www.$d").forEach { h ->
            api.agregar(
                "/ip/firewall/address-list/add",
                mapOf("list" to LISTA_BLOQUEO, "address" to h, "comment" to "$NOTA: $d",
                    "disabled" to if (horario == null) "no" else "yes"),
            )
        }
        // Corte por nombre de la página en la conexión TLS.
        val primera = api.comando("/ip/firewall/filter/print").firstOrNull()?.get(".id")
        // The first rule id is read once, so both patterns go in ahead of it, in this order. A
        // failure on one pattern does not stop the other or the DNS step.
        listOf(d, "*.$d").forEach { patron ->
            runCatching {
                api.agregar(
                    "/ip/firewall/filter/add",
                    buildMap {
                        put("chain", "forward")
                        put("protocol", "tcp")
                        put("tls-host", patron) // el router lee el SNI
                        put("action", "reject")
                        put("reject-with", "tcp-reset") // se cierra al instante
                        put("comment", "$NOTA: bloqueo $d")
                        horario?.let { put("time", it) } // el horario la prende y la apaga sola
                        primera?.let { put("place-before", it) }
                    },
                )
            }
        }
        // DNS estático: solo sin horario, porque la entrada estática rige siempre.
        if (horario == null) {
            runCatching {
                if (v7(api)) {
                    runCatching {
                        api.agregar(
                            "/ip/dns/static/add",
                            mapOf("name" to d, "type" to "NXDOMAIN", "match-subdomain" to "yes",
                                "comment" to "$NOTA: $d"),
                        )
                    }.getOrElse {
                        api.agregar(
                            "/ip/dns/static/add",
                            mapOf("name" to d, "address" to "127.0.0.1", "match-subdomain" to "yes",
                                "comment" to "$NOTA: $d"),
                        )
                    }
                } else {
                    api.agregar(
                        "/ip/dns/static/add",
                        mapOf("regexp" to ".*${d.replace(".", "\\.")}\$",
                            "address" to "127.0.0.1", "comment" to "$NOTA: $d"),
                    )
                }
            }.onFailure { Bitacora.anotar("Filtro: DNS estático de $d falló: $it") }
        }
        Bitacora.anotar("Filtro: bloqueado $d${horario?.let { " ($it)" } ?: ""}")
    }

    fun quitar(api: RouterOsApi, sitio: String) {
        val d = dominio(sitio)
        borrar(api, "/ip/firewall/address-list") { it["comment"] == "$NOTA: $d" }
        borrar(api, "/ip/firewall/filter") { it["comment"] == "$NOTA: bloqueo $d" }
        borrar(api, "/ip/dns/static") { it["comment"] == "$NOTA: $d" }
    }

    /** Bloquea toda una categoría (lista integrada). */
    fun bloquearCategoria(api: RouterOsApi, id: String): Unit? =
        categorias[id]?.second?.forEach { bloquear(api, it) }

    /** Quita toda una categoría. */
    fun quitarCategoria(api: RouterOsApi, id: String): Unit? =
        categorias[id]?.second?.forEach { quitar(api, it) }

    /** DNS familiar a nivel de todo el router. */
    fun adultos(api: RouterOsApi, activar: Boolean) {
        if (activar) {
            api.comando("/ip/dns/set", mapOf(
                "servers" to DNS_FAMILIA.joinToString(","),
                "allow-remote-requests" to "yes",
            ))
            runCatching { api.comando("/ip/dns/cache/flush") }
            // This throws when there is no hotspot, after the DNS servers are already set and
            // before the DHCP clients are changed.
            dnsObligado(api, true)
            // El DNS que entrega el proveedor por DHCP no debe reemplazar al familiar.
            api.comando("/ip/dhcp-client/print").forEach {
                runCatching {
                    api.comando("/ip/dhcp-client/set", mapOf(".id" to (it[".id"] ?: ""),
                        "use-peer-dns" to "no"))
                }
            }
        } else {
            // DNS neutro para volver a verlo todo.
            api.comando("/ip/dns/set", mapOf("servers" to "8.8.8.8,8.8.4.4"))
            runCatching { api.comando("/ip/dns/cache/flush") }
            dnsObligado(api, false)
        }
        Bitacora.anotar("Filtro adultos: $activar")
    }

    /**
     * Obliga a los aparatos del hotspot a usar el DNS del router: redirige el puerto 53
     * (UDP y TCP) de la interfaz del hotspot al router.
     */
    fun dnsObligado(api: RouterOsApi, activar: Boolean) {
        // Old redirects are always deleted first, so turning it on twice never duplicates them,
        // and turning it off is just this deletion.
        borrar(api, "/ip/firewall/nat") { it["comment"] == "$NOTA: DNS obligado" }
        if (!activar) return
        // Only the first hotspot's interface is redirected.
        val i = hotspotInterfaz(api) ?: throw Exception("Primero crea el hotspot (Configurar router).")
        for (pr in listOf("udp", "tcp")) {
            api.agregar("/ip/firewall/nat/add", mapOf(
                "chain" to "dstnat", "in-interface" to i, "protocol" to pr, "dst-port" to "53",
                "action" to "redirect", "to-ports" to "53", "comment" to "$NOTA: DNS obligado",
            ))
        }
    }

    /** Deja una página abierta sin iniciar sesión (walled garden) y la pone en la lista de libres. */
    fun permitir(api: RouterOsApi, sitio: String) {
        val d = dominio(sitio)
        require(d.contains('.')) { "Escribe una página válida, por ejemplo bancodevenezuela.com" }
        // Clearing first keeps repeated calls from duplicating entries.
        noPermitir(api, d)
        api.agregar(
            "/ip/hotspot/walled-garden/add",
            mapOf("dst-host" to "*$d", "action" to "allow", "comment" to "$NOTA: libre $d"),
        )
        // Failures adding the IP walled garden are ignored, so the hotspot entry and the free list
        // still go in.
        runCatching {
            api.agregar(
                "/ip/hotspot/walled-garden/ip/add",
                mapOf("dst-host" to d, "action" to "accept", "comment" to "$NOTA: libre $d"),
            )
        }
        runCatching {
            api.agregar(
                "/ip/hotspot/walled-garden/ip/add",
                mapOf("dst-host" to "www.$d", "action" to "accept", "comment" to "$NOTA: libre $d"),
            )
        }
        listOf(d, "www.$d").forEach { h ->
            api.agregar(
                "/ip/firewall/address-list/add",
                mapOf("list" to LISTA_LIBRES, "address" to h, "comment" to "$NOTA: libre $d"),
            )
        }
        Bitacora.anotar("Filtro: libre $d")
    }

    fun noPermitir(api: RouterOsApi, sitio: String) {
        val d = dominio(sitio)
        borrar(api, "/ip/hotspot/walled-garden") { it["comment"] == "$NOTA: libre $d" }
        runCatching {
            borrar(api, "/ip/hotspot/walled-garden/ip") { it["comment"] == "$NOTA: libre $d" }
        }
        borrar(api, "/ip/firewall/address-list") { it["comment"] == "$NOTA: libre $d" }
    }

    /**
     * Prueba por tiempo SOLO con páginas libres: el usuario de prueba tiene [minutos] de
     * internet limitado a la lista de libres y espera [esperaHoras] para volver a entrar.
     * Desactivar vuelve a poner el perfil de usuario "default" para la prueba.
     */
    fun pruebaSoloLibres(
        api: RouterOsApi, activar: Boolean, minutos: Int = 5, esperaHoras: Int = 24,
    ) {
        // El perfil del primer servidor hotspot.
        val srv = api.comando("/ip/hotspot/print").firstOrNull()
            ?: throw Exception("Primero crea el hotspot (Configurar router).")
        // first() throws if no profile carries the name the server points to.
        val perfil = api.comando(
            "/ip/hotspot/profile/print", emptyMap(), listOf("name=${srv["profile"]}"),
        ).first()
        // This prefix covers both trial rules, so they are cleared whether turning on or off.
        borrar(api, "/ip/firewall/filter") {
            (it["comment"] ?: "").startsWith("$NOTA: prueba")
        }
        if (!activar) {
            // Turning off resets only the trial user profile. The "trial" login method, the
            // pz-prueba profile and its list stay in place.
            api.comando(
                "/ip/hotspot/profile/set",
                mapOf(".id" to (perfil[".id"] ?: ""), "trial-user-profile" to "default"),
            )
            Bitacora.anotar("Filtro: prueba por tiempo apagada")
            return
        }
        // The user profile is created once. Its address-list puts each trial user into the trial
        // list that the rules below match.
        if (api.comando("/ip/hotspot/user/profile/print", emptyMap(), listOf("name=$PERFIL_PRUEBA")).isEmpty()) {
            api.agregar(
                "/ip/hotspot/user/profile/add",
                mapOf("name" to PERFIL_PRUEBA, "address-list" to LISTA_PRUEBA, "shared-users" to "1"),
            )
        }
        // El método trial se AGREGA al login-by que ya tenga el hotspot (no lo borra).
        val metodos = (perfil["login-by"] ?: "").split(',').filter { it.isNotBlank() }.toMutableSet()
        metodos.add("trial")
        api.comando(
            "/ip/hotspot/profile/set",
            mapOf(
                ".id" to (perfil[".id"] ?: ""),
                "login-by" to metodos.joinToString(","),
                "trial-uptime-limit" to "${minutos}m",
                "trial-uptime-reset" to "${esperaHoras}h",
                "trial-user-profile" to PERFIL_PRUEBA,
            ),
        )
        // If the table is empty this is null and the accept rule is appended at the end.
        val primera = api.comando("/ip/firewall/filter/print").firstOrNull()?.get(".id")
        agregarArriba(
            api, primera,
            mapOf(
                "chain" to "forward",
                "src-address-list" to LISTA_PRUEBA,
                "dst-address-list" to LISTA_LIBRES,
                "action" to "accept",
                "comment" to "$NOTA: prueba solo páginas libres",
            ),
        )
        // Justo después de la regla de aceptar recién puesta arriba.
        val despues = api.comando("/ip/firewall/filter/print").map { it[".id"] ?: "" }.getOrNull(1)
        // Index 1 is the rule that was first before the accept rule went on top, so the reject
        // lands right after the accept. Trial traffic to free pages is accepted before the rest is
        // cut. With the accept rule alone in the table, this is null and the reject is appended at
        // the end.
        api.agregar(
            "/ip/firewall/filter/add",
            buildMap {
                put("chain", "forward")
                put("src-address-list", LISTA_PRUEBA)
                put("action", "reject")
                put("reject-with", "icmp-network-unreachable")
                put("comment", "$NOTA: prueba corta lo demás")
                despues?.let { put("place-before", it) }
            },
        )
        Bitacora.anotar("Filtro: prueba $minutos min solo páginas libres, espera $esperaHoras h")
    }

    private fun agregarArriba(
        api: RouterOsApi, primera: String?, p: Map<String, String>,
    ): String? {
        val params = buildMap<String, String> { putAll(p); primera?.let { put("place-before", it) } }
        return api.agregar("/ip/firewall/filter/add", params)
    }
}
