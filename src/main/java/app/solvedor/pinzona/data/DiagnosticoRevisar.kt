/*
 * Runs a health review of this PC and the configured RouterOS router and returns one
 * Diagnostico.Chequeo per finding. The optional `grupos` set limits which areas are checked, and
 * `avance` receives progress text before each slow step. Every router check shares one API
 * connection that `use` closes at the end. Checks that can be repaired carry a label and a suspend
 * action that runs later, after that connection is closed, so the action must reach the router
 * again on its own. The finished list is summarised into Bitacora before it is returned.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.mikrotik.Herramientas
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.Seguridad
import app.solvedor.pinzona.mikrotik.ZonaHoraria
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * A null set selects every group. Otherwise only the named ones are checked: with {"dns"},
 * `quiere(grupos, "internet")` is false.
 */
private fun quiere(grupos: Set<String>?, g: String) = grupos == null || g in grupos

/**
 * Sends three pings and returns how many were received and a round-trip text. The count comes from
 * the last reply's "received" field, or else from the number of replies that carry a "time". Any
 * failure gives (0, null), so callers treat it as unreachable.
 */
private fun CoroutineScope.ping(api: RouterOsApi, a: String): Pair<Int, String?> = runCatching {
    val f = api.comando("/ping", mapOf("address" to a, "count" to "3"))
    val recibidos = f.lastOrNull()?.get("received")?.toIntOrNull() ?: f.count { it["time"] != null }
    Pair(recibidos, f.lastOrNull()?.get("avg-rtt") ?: f.mapNotNull { it["time"] }.lastOrNull())
}.getOrElse { Pair(0, null) }

// Las acciones abren su propia conexión: la de la revisión ya está cerrada
private fun enRouter(accion: (RouterOsApi) -> Unit) {
    // With no router configured it returns without running the action; `use` closes the new
    // connection even if the action throws.
    val c = Rt.cfg ?: return
    Rt.abrirApi(c).use(accion)
}

/**
 * Groups used are "pc", "router", "carga", "internet", "dns", "starlink", "hotspot", "portal" and
 * "hora". The "blindaje" scan runs only when `grupos` is null.
 */
suspend fun CoroutineScope.revisar(
    avance: (String) -> Unit,
    grupos: Set<String>?
): List<Diagnostico.Chequeo> {
    // With no router configured, the review is this single check and nothing is written to
    // Bitacora.
    val c = Rt.cfg
        ?: return listOf(
            Diagnostico.Chequeo(
                "sinrouter", "router", "No hay router agregado", Diagnostico.Nivel.MAL,
                "Agrega tu router en la pantalla Routers."
            )
        )
    val l = mutableListOf<Diagnostico.Chequeo>()
    if (quiere(grupos, "pc")) {
        avance("Revisando la red de esta PC…")
        val ips = AdaptadoresPc.ipsLocales()
        l += if (ips.isEmpty())
            Diagnostico.Chequeo("pc-sinred", "pc", "Esta PC no tiene red", Diagnostico.Nivel.MAL, "Conecta el cable o el WiFi.")
        else
            Diagnostico.Chequeo("pc-red", "pc", "Red de esta PC", Diagnostico.Nivel.INFO, ips.joinToString { "${it.first}/${it.second}" })
        // The network check applies only to a direct connection: not remote, no tunnel, and no
        // local adapter already inside the router's network.
        if (!Rt.porRemoto && c.tunel.isBlank() && !AdaptadoresPc.enRedDe(c.host)) {
            val manuales = AdaptadoresPc.manualesFueraDeRed(c.host)
            // The advice names only the first adapter with a manual IP. A repair action is offered
            // only when such an adapter exists.
            val consejo = if (manuales.isNotEmpty())
                "La tarjeta \"${manuales.first().nombre}\" tiene la IP puesta a mano (${manuales.first().ipsTexto})."
            else "Conecta la PC por cable a un puerto 2-5 del router o a su WiFi."
            l += Diagnostico.Chequeo("pc-otrared", "pc", "Esta PC no está en la red del router (${c.host})",
                Diagnostico.Nivel.MAL, consejo,
                manuales.firstOrNull()?.let { m -> "Poner la tarjeta en automática" to suspend { AdaptadoresPc.ponerTarjetaAutomatica(m) } })
        }
    }
    avance("Hablando con el router…")
    // If connecting fails, the review stops and returns the PC checks gathered so far. The summary
    // at the end is not logged in that case.
    val abierta = runCatching { Rt.abrirApi(c) }
    abierta.exceptionOrNull()?.let {
        l += Diagnostico.Chequeo("router-no", "router", "No se pudo entrar al router", Diagnostico.Nivel.MAL,
            Rt.mensaje(it).replace("este teléfono", "esta PC"))
        return l
    }
    abierta.getOrThrow().use { api ->
        val h = Herramientas(api)
        // If the resource read fails, the map is empty, so the labels show blanks and the CPU
        // reads as 0.
        val res = runCatching { api.comando("/system/resource/print").first() }.getOrElse { emptyMap() }
        if (quiere(grupos, "router")) {
            val part = "Router ${res["board-name"] ?: ""} · RouterOS ${res["version"] ?: ""}"
            l += Diagnostico.Chequeo("router-ok", "router", part, Diagnostico.Nivel.BIEN,
                "Encendido hace ${res["uptime"] ?: ""}" +
                if (Rt.porRemoto) " · conectado por acceso remoto" else "")
        }
        if (quiere(grupos, "carga")) {
            val cpu = res["cpu-load"]?.toIntOrNull() ?: 0
            // Converts bytes to whole MiB by integer division, e.g. 20971520 gives 20, which is
            // AVISO. A missing value gives 0, which falls in neither range, so missing data never
            // raises the level.
            val libre = (res["free-memory"]?.toLongOrNull() ?: 0L) / 1048576
            val activos = runCatching { api.comando("/ip/hotspot/active/print", mapOf(".proplist" to "user")).size }.getOrElse { 0 }
            val nivel = when {
                // CPU is checked first, so 90% CPU is MAL even when memory is plentiful.
                cpu > 85 || libre in 1..15 -> Diagnostico.Nivel.MAL
                cpu > 60 || libre in 16..30 -> Diagnostico.Nivel.AVISO
                else -> Diagnostico.Nivel.BIEN
            }
            l += Diagnostico.Chequeo("carga", "carga", "Procesador $cpu% · memoria libre $libre MB · $activos conectados", nivel,
                if (nivel != Diagnostico.Nivel.MAL) "Normal."
                else "El router está muy cargado. Limita la velocidad de los planes o reinícialo cuando haya pocos clientes.")
        }
        if (quiere(grupos, "internet") || quiere(grupos, "dns") || quiere(grupos, "starlink")) {
            avance("Probando el internet del router…")
            val (ok, rtt) = ping(api, "8.8.8.8")
            // The first DHCP client that is not disabled is taken as the internet port. It is null
            // if there is none or the read fails, which removes the port detail and the repair
            // action.
            val wan = runCatching { api.comando("/ip/dhcp-client/print").firstOrNull { it["disabled"] != "true" } }.getOrNull()
            if (quiere(grupos, "internet") || quiere(grupos, "starlink")) {
                l += if (ok > 0) Diagnostico.Chequeo("internet", "internet", "El router tiene internet", Diagnostico.Nivel.BIEN,
                    "Google responde ($ok de 3, ${rtt ?: "—"}).")
                else Diagnostico.Chequeo("internet", "internet", "El router NO tiene internet", Diagnostico.Nivel.MAL,
                    (wan?.let { "Puerto de internet ${it["interface"]}: ${it["status"]} ${it["address"] ?: ""}. " } ?: "") +
                    "Revisa el cable del puerto 1 y que el Starlink esté en línea.",
                    wan?.let { w ->
                        "Pedir IP de nuevo al Starlink" to suspend {
                            // The action runs later, after the review's connection is closed, so
                            // it opens its own connection (Diagnostico.api).
                            liberarIp(w)
                        }
                    })
            }
            if (quiere(grupos, "starlink")) {
                // Only the received count matters here.
                val antena = ping(api, "192.168.100.1").first
                l += Diagnostico.Chequeo("starlink", "starlink",
                    if (antena > 0) "La antena Starlink responde" else "No se ve la antena Starlink (192.168.100.1)",
                    if (antena > 0) Diagnostico.Nivel.BIEN else Diagnostico.Nivel.INFO,
                    if (antena > 0) "Se puede ver su estado en la app de Starlink." else "Normal si usas otro proveedor o un router antes del MikroTik.")
                val ip = wan?.get("address")
                // A WAN address starting with "100." is reported as CGNAT. This is informational
                // only.
                if (ip?.startsWith("100.") == true)
                    l += Diagnostico.Chequeo("cgnat", "starlink", "Internet de Starlink con CGNAT ($ip)", Diagnostico.Nivel.INFO,
                        "Normal en Starlink. El acceso remoto de PinZona funciona igual.")
            }
            // DNS is tested only when the address ping got replies. Without internet, a failed
            // name lookup would give a misleading DNS error.
            if (quiere(grupos, "dns") && ok > 0) {
                l += if (ping(api, "google.com").first > 0)
                    Diagnostico.Chequeo("dns", "dns", "El router resuelve nombres (DNS)", Diagnostico.Nivel.BIEN, "google.com responde.")
                else Diagnostico.Chequeo("dns", "dns", "El router tiene internet pero no resuelve nombres (DNS)", Diagnostico.Nivel.MAL,
                    "Los clientes verían 'sin internet' aunque haya señal.",
                    "Poner DNS de Google" to suspend { ponerDns() })
            }
        }
        if (quiere(grupos, "hotspot") || quiere(grupos, "portal")) {
            avance("Revisando el hotspot y el portal…")
            // Read failures become empty lists. An unreadable hotspot list is therefore reported
            // as "No hay hotspot", even when only "portal" was requested.
            val hs = runCatching { api.comando("/ip/hotspot/print") }.getOrElse { emptyList() }; val perfiles = runCatching { api.comando("/ip/hotspot/profile/print") }.getOrElse { emptyList() }
            if (hs.isEmpty()) l += Diagnostico.Chequeo("hs-no", "hotspot", "No hay hotspot", Diagnostico.Nivel.MAL,
                "Usa 'Configurar router' para dejarlo listo para vender fichas.")
            hs.forEach { s ->
                val apagado = s["disabled"] == "true"
                if (quiere(grupos, "hotspot"))
                    l += Diagnostico.Chequeo("hs-${s["name"]}", "hotspot", "Hotspot ${s["name"]} en ${s["interface"]}",
                        if (apagado) Diagnostico.Nivel.MAL else Diagnostico.Nivel.BIEN,
                        if (apagado) "Está APAGADO: nadie puede comprar ni entrar." else "Prendido.",
                        if (apagado) "Prender el hotspot" to suspend { prenderHotspot(s) } else null)
                // The profile is matched by name. If it is not found, dns-name and html-directory
                // are empty and the portal checks are skipped.
                val p = perfiles.firstOrNull { it["name"] == s["profile"] }
                val dns = p?.get("dns-name").orEmpty()
                if (quiere(grupos, "portal")) {
                    // Warns when the portal name ends in one of the listed public suffixes:
                    // "wifi.ejemplo.com" matches, "login.wifi" does not.
                    if (Regex(""".*\.(com|net|org|ve|co|app)$""").matches(dns))
                        l += Diagnostico.Chequeo("dnsname", "portal", "La dirección del portal es un dominio real ($dns)",
                            Diagnostico.Nivel.AVISO, "Mejor una que no exista, como login.wifi, para que el portal salte solo.",
                            "Cambiar a login.wifi" to suspend { dnsPortal() })
                }
                val dir = p?.get("html-directory").orEmpty()
                if (quiere(grupos, "portal") && dir.isNotBlank()) {
                    // los archivos pueden estar bajo <dir>/ o bajo flash/<dir>/
                    val archivos = runCatching {
                        // Reads the router's file names once per hotspot. A failed read gives an
                        // empty set, so all four files are reported missing.
                        api.comando("/file/print", mapOf(".proplist" to "name")).map { it["name"].orEmpty() }.toSet()
                    }.getOrElse { emptySet() }
                    val faltan = listOf("login.html", "rlogin.html", "redirect.html", "status.html")
                        .filter { "$dir/$it" !in archivos && "flash/$dir/$it" !in archivos }
                    l += if (faltan.isEmpty()) Diagnostico.Chequeo("portal", "portal", "Portal completo ($dir)",
                        Diagnostico.Nivel.BIEN, "Tiene todos sus archivos.")
                    else Diagnostico.Chequeo("portal", "portal", "Al portal le faltan archivos", Diagnostico.Nivel.MAL,
                        "${faltan.joinToString()}: sin ellos el portal no salta solo.",
                        "Reinstalar el portal de PinZona" to suspend { reinstalarPortal() })
                }
            }
        }
        if (quiere(grupos, "hora")) {
            // If reading the router state fails, or it has no clock, every hour check is skipped,
            // including the "all good" result.
            val reloj = runCatching { h.estado() }.getOrNull()?.reloj
            if (reloj != null) {
                val zonaPc = ZonaHoraria.sugerida()
                val nomPc = ZonaHoraria.nombre(zonaPc)
                // The router zone must equal this PC's suggested zone exactly. A blank zone always
                // differs.
                if (reloj.zona != zonaPc) l += Diagnostico.Chequeo("zona", "hora", "Zona horaria: ${reloj.zona.ifBlank { "sin poner" }}",
                    Diagnostico.Nivel.MAL, "Esta PC está en $nomPc ($zonaPc). Si el router está en el mismo país, debe tener esa zona o las fichas por días vencen a otra hora.",
                    "Poner la zona de esta PC" to suspend {
                        // The Bitacora entry is written only after the zone change returns without
                        // throwing.
                        ponerZonaPc(nomPc, zonaPc).also { Bitacora.anotar("Zona del router: $nomPc ($zonaPc)") }
                    })
                if (reloj.ntp == false) l += Diagnostico.Chequeo("ntp", "hora", "La hora no se corrige sola", Diagnostico.Nivel.AVISO,
                    "Activa la hora por internet.",
                    "Activar hora por internet" to suspend { horaInternet() })
                // Any parse failure here is swallowed, and the drift check is silently skipped.
                runCatching {
                    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    // la fecha puede venir como MMM/dd/yyyy; se pasa a yyyy-MM-dd
                    val f = reloj.fecha
                    // A date such as "MMM/dd/yyyy" with an English month, in any case, is reparsed
                    // and turned back into ISO yyyy-MM-dd text, which is the form `fmt` expects.
                    val fecha = if (f.contains('/'))
                        java.time.LocalDate.parse(f, java.time.format.DateTimeFormatterBuilder().parseCaseInsensitive()
                            .appendPattern("MMM/dd/yyyy").toFormatter(java.util.Locale.ENGLISH)).toString()
                    else f
                    val delRouter = LocalDateTime.parse("$fecha ${reloj.hora}", fmt)
                    // The absolute difference in whole minutes, truncated. Router time 7m40s
                    // behind gives 7.
                    val dif = (java.time.Duration.between(delRouter, LocalDateTime.now()).toMinutes()).let { kotlin.math.abs(it) }
                    // Drift is reported only when the zones match, because with a different zone
                    // the offset is already explained by the zone check. Example: a difference of
                    // 7 minutes is MAL, while 5 is not.
                    if (reloj.zona == zonaPc && dif > 5) l += Diagnostico.Chequeo("reloj", "hora",
                        "La hora del router está corrida $dif minutos", Diagnostico.Nivel.MAL,
                        "Router: ${reloj.fecha} ${reloj.hora}. Esta PC: ${LocalDateTime.now().format(fmt)}.",
                        "Poner la hora de esta PC" to suspend { corregirHoraRouter() })
                }
                // The "hora bien" result is added only if no hour problem was added above. No
                // other group uses "hora", so other findings in the list do not affect this.
                if (l.none { it.grupo == "hora" }) l += Diagnostico.Chequeo("hora", "hora", "Hora del router bien", Diagnostico.Nivel.BIEN,
                    "${reloj.fecha} ${reloj.hora} · ${reloj.zona}")
            }
        }
        // El blindaje solo se mira en la revisión completa.
        if (grupos == null) {
            avance("Revisando el blindaje…")
            // Only non-green findings are listed: ROJO becomes MAL and any other level becomes
            // AVISO. A repair action is attached only when the finding has an `arreglo` text. A
            // failed scan adds nothing.
            runCatching { Seguridad(api).revisar() }.getOrNull()?.filter { it.nivel != Seguridad.Nivel.VERDE }?.forEach { x ->
                l += Diagnostico.Chequeo("seg-${x.id}", "blindaje", x.titulo, if (x.nivel == Seguridad.Nivel.ROJO) Diagnostico.Nivel.MAL else Diagnostico.Nivel.AVISO,
                    x.detalle, x.arreglo?.let { t -> t to suspend { arreglarHallazgo(x) } })
            }
        }
    }
    // Logs each level and title, capped at 800 characters. This is reached only when the router
    // connection succeeded.
    Bitacora.anotar("Diagnóstico: ${l.joinToString(" | ") { "${it.nivel}:${it.titulo}" }.take(800)}")
    return l
}
