package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import java.net.URI
import kotlin.math.max

/**
 * PinZona — Balanceo de varias líneas de internet en un MikroTik (RouterOS 7).
 *
 * Cada línea entra por su puerto (cliente DHCP) y tiene su tabla `pz-lineaN`. Sus "revisores" son
 * direcciones públicas que solo salen por ella: la ruta por omisión de cada línea va recursiva por
 * ellos (check-gateway), así que si la línea se cae el router pasa solo a la siguiente (RESPALDO).
 * Para repartir, mangle marca cada conexión nueva por PCC (el cliente queda fijo en una línea) y la
 * manda por la tabla de su línea; una vigilancia (netwatch) por línea apaga sus marcas si se cae.
 *
 * Todo lo que pone lleva el comentario `PinZona: balanceo …`; lo que cambia del router queda anotado
 * en el script `pz-balanceo`, que es a la vez el plan leído por [estado] y la vuelta atrás: el
 * programador `pz-balanceo-volver` lo corre solo si el balanceo no se confirma a tiempo.
 */
object Balanceo {
    const val TAG = "PinZona: balanceo"
    private const val SCRIPT = "pz-balanceo"
    private const val VOLVER = "pz-balanceo-volver"

    /** Minutos para confirmar antes de que el router vuelva solo a como estaba. */
    private const val MINUTOS = 5

    /** De dónde baja el router la prueba de velocidad (-Dpz.medir); se le agrega cuántos bytes. */
    var urlMedir: String = System.getProperty("pz.medir") ?: "https://speed.cloudflare.com/__down?bytes="

    /** Bancos y páginas del gobierno: con REPARTIR_BANCOS van siempre por la línea venezolana. */
    val BANCOS = listOf(
        "bancodevenezuela.com", "bdvenlinea.banvenez.com", "banesco.com", "mercantilbanco.com",
        "provincial.com", "bancaribe.com.ve", "bnc.com.ve", "bancoexterior.com", "bancoplaza.com",
        "bicentenariobu.com", "banfanb.com.ve", "bancoactivo.com", "bcv.org.ve", "seniat.gob.ve",
        "saime.gob.ve", "patria.org.ve",
    )

    /** Direcciones de prueba de las líneas; cada una sale solo por una línea. */
    private val REVISORES = listOf(
        "1.1.1.1", "8.8.8.8", "9.9.9.9", "208.67.222.222", "1.0.0.1", "8.8.4.4",
        "149.112.112.112", "208.67.220.220", "4.2.2.1", "4.2.2.2", "94.140.14.14", "94.140.15.15",
    )

    /** Menús donde queda algo del balanceo, en el orden en que se quita. */
    private val MENUS = listOf(
        "/tool/netwatch", "/ip/firewall/mangle", "/ip/firewall/address-list", "/ip/firewall/nat", "/ip/route",
        "/routing/table", "/ip/dhcp-server", "/ip/dhcp-server/network", "/ip/pool", "/ip/address",
        "/ip/dhcp-client", "/interface/list/member",
    )

    /** La red que el balanceo da por la salida cuando el puerto no tiene una. */
    private const val RED_SALIDA = "192.168.77"

    enum class Tipo(val texto: String, val bajada: Int) {
        STARLINK("Starlink", 100), FIBRA("Fibra", 50), MOVIL("4G/5G", 20)
    }

    enum class Modo(val texto: String) {
        RESPALDO("Uno de respaldo del otro"), REPARTIR("Repartir entre todos"),
        REPARTIR_BANCOS("Repartir, y los bancos por la línea venezolana")
    }

    enum class Uso(val texto: String) {
        SOLO_BALANCEO("Solo balanceo"), CON_FICHAS("Balanceo y fichas en el mismo router"),
        FICHAS_DETRAS("Balanceo, con el router de fichas detrás")
    }

    data class Linea(
        val numero: Int,
        val nombre: String,
        val tipo: Tipo,
        val puerto: String,
        /** Plan con datos contados: las pruebas de velocidad son cortas. */
        val datosContados: Boolean = false,
    ) {
        val n: Int get() = numero
    }

    /** Lo que se pone: las líneas en orden (la primera es la principal en RESPALDO). */
    data class Plan(
        val lineas: List<Linea>,
        val modo: Modo,
        val uso: Uso,
        /** Puerto por el que sale el internet ya balanceado; null = lo usa el mismo router (fichas). */
        val salida: String?,
        val salidaDhcp: Boolean,
        /** Direcciones de prueba por línea. */
        val revisores: Int,
    )

    /** [texto]: lo que el usuario tiene que saber al terminar. */
    class Resultado(val texto: String)

    /** [arriba]: lo que dice la vigilancia de la línea; null si todavía no sabe. */
    class EstadoLinea(val n: Int, val nombre: String, val puerto: String, val arriba: Boolean?)

    /** Lo que el router tiene puesto; sin balanceo, sin líneas. */
    class Estado(val lineas: List<EstadoLinea>, val modo: Modo?, val porConfirmar: Boolean)

    /** Velocidad de bajada de la línea [n] en Mbps; null si no bajó nada. */
    class Medida(val n: Int, val bajada: Double?, val texto: String)

    class Modelo(val codigo: String, val nombre: String, val puertos: String, val clientes: Int) {
        val uso: String get() = "con 2 internet aguanta las fichas de ~$clientes clientes"
    }

    private val MODELOS = listOf(
        Modelo("RB951Ui-2nD", "hAP", "5 puertos de 100", 15),
        Modelo("RB952Ui-5ac2nD", "hAP ac lite", "5 puertos de 100", 15),
        Modelo("RB750Gr3", "hEX", "5 puertos gigabit", 40),
        Modelo("RBD52G-5HacD2HnD", "hAP ac²", "5 puertos gigabit", 40),
        Modelo("RB760iGS", "hEX S", "5 puertos gigabit y SFP", 50),
        Modelo("E50UG", "hEX", "5 puertos gigabit", 50),
        Modelo("C52iG-5HaxD2HaxD", "hAP ax²", "5 puertos gigabit", 80),
        Modelo("C53UiG+5HPaxD2HPaxD", "hAP ax³", "4 gigabit y uno de 2.5G", 120),
        Modelo("L009UiGS", "L009", "8 gigabit y SFP", 120),
        Modelo("RB4011iGS+", "RB4011", "10 gigabit y SFP+", 250),
        Modelo("RB5009UG+S+", "RB5009", "7 gigabit, uno de 2.5G y SFP+", 300),
    )

    /** El modelo por su código (routerboard) o su nombre; null si no se conoce. */
    fun modelo(m: String): Modelo? = m.trim().let { t ->
        if (t.isEmpty()) null else MODELOS.firstOrNull {
            t.startsWith(it.codigo, true) || t.replace("^2", "²").replace("^3", "³").equals(it.nombre, true)
        }
    }

    /**
     * Si el router puede balancear [lineas] internet y además llevar las fichas de [clientes].
     * Cada línea más allá de dos le quita un tercio de lo que aguanta; un modelo que no se conoce
     * cuenta como uno pequeño (30 clientes).
     */
    fun aguantaFichas(modelo: String, lineas: Int, clientes: Int): Boolean {
        val tope = (modelo(modelo)?.clientes ?: 30) * (5 - lineas.coerceIn(2, 4)) / 3
        return clientes <= tope
    }

    fun recomendacion(modelo: String, cuantas: Int, clientes: Int, modo: Modo): List<String> = buildList {
        if (modelo(modelo) == null) add("No conocemos este modelo: si lleva fichas, empieza con pocos clientes y mira el CPU.")
        if (aguantaFichas(modelo, cuantas, clientes)) add("Este router aguanta balancear $cuantas internet y las fichas de ~$clientes clientes.")
        else add("Con $cuantas internet y ~$clientes clientes, deja este router solo para balancear y pon las fichas en otro.")
        if (modo == Modo.RESPALDO) add("Pon de primero el internet más estable; los demás esperan por si se cae.")
        else add("Repartir apaga el FastTrack (el router trabaja más). Al terminar, mide las líneas para repartir según la velocidad real.")
        if (modo == Modo.REPARTIR_BANCOS) add("Los bancos y el gobierno van por la fibra o el 4G venezolano: los Starlink salen por fuera del país.")
    }

    /** Porcentajes enteros que suman 100, según las bajadas (lo que falta va a las de mayor fracción). */
    private fun porcentajes(bajadas: List<Int>): List<Int> {
        val t = bajadas.sum().coerceAtLeast(1)
        val x = bajadas.map { it * 100.0 / t }
        val p = x.map { it.toInt() }.toMutableList()
        x.indices.sortedByDescending { x[it] - p[it] }.take(100 - p.sum()).forEach { p[it]++ }
        return p
    }

    /** El reparto según la bajada típica de cada tipo de línea: "67 / 33". */
    fun repartoTexto(lineas: List<Linea>): String = porcentajes(lineas.map { it.tipo.bajada }).joinToString(" / ")

    /** Cuántas ranuras del PCC toca a cada línea (una por cada 10 %, al menos una, reducidas). */
    private fun pesos(bajadas: List<Int>): List<Int> {
        val s = porcentajes(bajadas).map { max(1, (it + 5) / 10) }
        val g = s.reduce { a, b -> var x = a; var y = b; while (y != 0) { val r = x % y; x = y; y = r }; x }
        return s.map { it / g }
    }

    private fun marcado(api: RouterOsApi) = api.comando("/ip/firewall/mangle/print")
        .filter { it["comment"].orEmpty().startsWith(TAG) && it["comment"].orEmpty().endsWith(" reparto") }

    /** Las reglas PCC: cada conexión nueva de un cliente cae en la ranura de una línea. */
    private fun ponerPcc(api: RouterOsApi, lineas: List<Int>, bajadas: List<Int>, antesDe: String?) {
        val w = pesos(bajadas)
        var s = 0
        lineas.forEachIndexed { i, n ->
            repeat(w[i]) {
                api.agregar("/ip/firewall/mangle/add", mapOf(
                    "chain" to "prerouting", "in-interface-list" to "!WAN", "dst-address-type" to "!local",
                    "connection-mark" to "no-mark", "per-connection-classifier" to "src-address:${w.sum()}/${s++}",
                    "action" to "mark-connection", "new-connection-mark" to "pz-linea$n", "passthrough" to "yes",
                    "comment" to "$TAG $n reparto",
                ) + (antesDe?.let { mapOf("place-before" to it) } ?: emptyMap()))
            }
        }
    }

    private fun script(api: RouterOsApi) =
        api.comando("/system/script/print", consulta = listOf("name=$SCRIPT")).firstOrNull()

    /** Hay un balanceo de PinZona en el router (completo o a medias). */
    fun hay(api: RouterOsApi): Boolean =
        script(api) != null || api.comando("/ip/route/print").any { it["comment"].orEmpty().startsWith(TAG) }

    fun estado(api: RouterOsApi): Estado {
        val s = script(api)?.get("source") ?: return Estado(emptyList(), null, false)
        val vigila = api.comando("/tool/netwatch/print").associate { it["comment"].orEmpty() to it["status"] }
        val lineas = Regex("^# linea (\\d+) (\\S+) (.*)$", RegexOption.MULTILINE).findAll(s).map { m ->
            val (n, puerto, nombre) = m.destructured
            EstadoLinea(n.toInt(), nombre, puerto, when (vigila["$TAG $n vigilancia"]) { "up" -> true; "down" -> false; else -> null })
        }.toList()
        val modo = Regex("modo=(\\w+)").find(s)?.groupValues?.get(1)?.let { m -> Modo.entries.firstOrNull { it.name == m } }
        val porConfirmar = api.comando("/system/scheduler/print", consulta = listOf("name=$VOLVER")).isNotEmpty()
        return Estado(lineas.sortedWith(EstadoLineaComparator()), modo, porConfirmar)
    }

    /** Una orden de la API como línea de script de RouterOS 7 (`/ip/route/set numbers=*1 a="b"`). */
    private fun orden(ruta: String, p: Map<String, String>) = ruta + p.entries.joinToString("") { (k, v) ->
        " $k=" + if (Regex("[A-Za-z0-9_.:,/*+@!-]+").matches(v)) v
        else "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
            .replace("\n", "\\n").replace("\r", "\\r") + "\""
    }

    /** Corre en la API una línea escrita por [orden]. */
    private fun correr(api: RouterOsApi, linea: String) {
        val ruta = linea.substringBefore(' ')
        val p = Regex("([\\w.-]+)=(\"(?:[^\"\\\\]|\\\\.)*\"|\\S*)").findAll(linea.substringAfter(' ', "")).associate { m ->
            val v = m.groupValues[2]
            (if (m.groupValues[1] == "numbers") ".id" else m.groupValues[1]) to
                if (v.startsWith("\"")) v.drop(1).dropLast(1).replace(Regex("\\\\(.)")) { e ->
                    when (e.groupValues[1]) { "n" -> "\n"; "r" -> "\r"; else -> e.groupValues[1] }
                } else v
        }
        api.comando(ruta, p)
    }

    /** Quita todo lo del balanceo y devuelve lo que cambió ([antes]). */
    private fun volver(api: RouterOsApi, antes: List<String>) {
        for (m in MENUS) api.comando("$m/print").filter { it["comment"].orEmpty().startsWith(TAG) }
            .forEach { runCatching { api.comando("$m/remove", mapOf(".id" to it[".id"]!!)) } }
        antes.forEach { runCatching { correr(api, it) } }
        for ((m, n) in listOf("/system/scheduler" to VOLVER, "/system/script" to SCRIPT))
            api.comando("$m/print", consulta = listOf("name=$n")).forEach { api.comando("$m/remove", mapOf(".id" to it[".id"]!!)) }
    }

    /** Deja el router como estaba antes del balanceo. */
    fun deshacer(api: RouterOsApi) {
        val s = script(api)?.get("source").orEmpty()
        volver(api, s.substringAfter("# antes\n", "").substringBefore("# fin").lines().filter { it.startsWith("/") })
    }

    /** Se queda con el balanceo: el router ya no vuelve solo a como estaba. */
    fun confirmar(api: RouterOsApi) {
        api.comando("/system/scheduler/print", consulta = listOf("name=$VOLVER"))
            .forEach { api.comando("/system/scheduler/remove", mapOf(".id" to it[".id"]!!)) }
    }

    fun aplicar(api: RouterOsApi, plan: Plan, onMensaje: (String) -> Unit): Resultado {
        val ls = plan.lineas
        if (ls.size < 2) throw RouterOsError("El balanceo necesita al menos dos internet.")
        ls.firstOrNull { it.nombre.isBlank() }?.let { throw RouterOsError("Ponle nombre al internet ${it.n}.") }
        ls.firstOrNull { it.puerto.isBlank() }?.let { throw RouterOsError("Escoge el puerto de ${it.nombre}.") }
        if (ls.map { it.puerto }.toSet().size < ls.size) throw RouterOsError("Cada internet va en su propio puerto.")
        if (plan.salida != null && ls.any { it.puerto == plan.salida })
            throw RouterOsError("La salida no puede ser el puerto de un internet.")
        val venezolana = ls.firstOrNull { it.tipo == Tipo.FIBRA } ?: ls.firstOrNull { it.tipo == Tipo.MOVIL }
        if (plan.modo == Modo.REPARTIR_BANCOS && venezolana == null)
            throw RouterOsError("Para los bancos hace falta una fibra o un 4G venezolano: los Starlink salen por fuera del país.")
        if (plan.revisores * ls.size > REVISORES.size) throw RouterOsError("Demasiadas direcciones de prueba por línea.")
        val version = api.comando("/system/resource/print").firstOrNull()?.get("version").orEmpty()
        if (!version.startsWith("7")) throw RouterOsError("El balanceo necesita RouterOS 7 y este router tiene $version.")
        if (hay(api)) throw RouterOsError("Este router ya tiene un balanceo de PinZona: deshazlo primero.")

        val antes = mutableListOf<String>()
        val reparte = plan.modo != Modo.RESPALDO
        try {
            val puentes = api.comando("/interface/bridge/port/print")
            val clientes = api.comando("/ip/dhcp-client/print")
            val wan = api.comando("/interface/list/member/print").filter { it["list"] == "WAN" }.mapNotNull { it["interface"] }
            ls.forEachIndexed { i, l ->
                val n = l.n
                val nombre = l.nombre.filter { it !in "\"\\$" }
                onMensaje("Internet $n: ${l.nombre} por ${l.puerto}")
                puentes.filter { it["interface"] == l.puerto }.forEach {
                    api.comando("/interface/bridge/port/remove", mapOf(".id" to it[".id"]!!))
                    antes += orden("/interface/bridge/port/add", mapOf("interface" to l.puerto, "bridge" to it["bridge"].orEmpty()))
                }
                if (l.puerto !in wan) api.agregar("/interface/list/member/add",
                    mapOf("list" to "WAN", "interface" to l.puerto, "comment" to "$TAG $n"))
                // Cuando el cliente DHCP recibe su dirección, las rutas a los revisores toman la puerta nueva.
                val alRecibir = ":if (\$bound=1) do={ /ip route set [find comment=\"$TAG $n revisor\"] " +
                    "gateway=(\$\"gateway-address\" . \"%${l.puerto}\") }"
                val cliente = clientes.firstOrNull { it["interface"] == l.puerto }
                if (cliente != null) {
                    antes += orden("/ip/dhcp-client/set", mapOf("numbers" to cliente[".id"]!!,
                        "add-default-route" to (cliente["add-default-route"] ?: "yes"), "script" to cliente["script"].orEmpty()))
                    api.comando("/ip/dhcp-client/set", mapOf(".id" to cliente[".id"]!!, "add-default-route" to "no", "script" to alRecibir))
                } else api.agregar("/ip/dhcp-client/add", mapOf("interface" to l.puerto, "add-default-route" to "no",
                    "use-peer-dns" to "no", "script" to alRecibir, "comment" to "$TAG $n"))
                // Sin puerta conocida todavía: la del Starlink en bypass, o la de fábrica de los módems.
                val puerta = cliente?.get("gateway")?.takeIf { it.isNotBlank() }
                    ?: if (l.tipo == Tipo.STARLINK) "100.64.0.1" else "192.168.1.1"
                val mios = REVISORES.subList(i * plan.revisores, (i + 1) * plan.revisores)
                mios.forEachIndexed { j, h ->
                    api.agregar("/ip/route/add", mapOf("dst-address" to "$h/32", "gateway" to "$puerta%${l.puerto}",
                        "scope" to "10", "comment" to "$TAG $n revisor"))
                    api.agregar("/ip/route/add", mapOf("dst-address" to "0.0.0.0/0", "gateway" to h, "target-scope" to "11",
                        "check-gateway" to "ping", "distance" to "${i * plan.revisores + j + 1}", "comment" to "$TAG $n"))
                }
                api.agregar("/routing/table/add", mapOf("name" to "pz-linea$n", "fib" to "", "comment" to "$TAG $n"))
                api.agregar("/ip/route/add", mapOf("dst-address" to "0.0.0.0/0", "gateway" to mios[0], "target-scope" to "11",
                    "check-gateway" to "ping", "routing-table" to "pz-linea$n", "comment" to "$TAG $n"))
                // La vigilancia: avisa (Alertas lee "se cayó …") y, al repartir, saca o devuelve la línea del reparto.
                val marcas = if (reparte) "; /ip firewall mangle %s [find comment=\"$TAG $n reparto\"]" else ""
                api.agregar("/tool/netwatch/add", mapOf("host" to mios[0], "interval" to "10s", "timeout" to "1s",
                    "down-script" to ":log warning \"PinZona: se cayó $nombre\"" + marcas.format("disable"),
                    "up-script" to ":log warning \"PinZona: volvió $nombre\"" + marcas.format("enable"),
                    "comment" to "$TAG $n vigilancia"))
            }

            if (reparte) {
                onMensaje("Repartiendo entre las líneas")
                // FastTrack se salta el mangle: se apaga mientras haya reparto.
                api.comando("/ip/firewall/filter/print").filter {
                    it["action"] == "fasttrack-connection" && it["disabled"] != "true" && it["dynamic"] != "true"
                }.forEach {
                    api.comando("/ip/firewall/filter/disable", mapOf(".id" to it[".id"]!!))
                    antes += orden("/ip/firewall/filter/enable", mapOf("numbers" to it[".id"]!!))
                }
                fun marcarConexion(n: Int, extra: Map<String, String>) = api.agregar("/ip/firewall/mangle/add", mapOf(
                    "chain" to "prerouting", "connection-mark" to "no-mark", "action" to "mark-connection",
                    "new-connection-mark" to "pz-linea$n", "passthrough" to "yes", "comment" to "$TAG $n reparto") + extra)
                // Lo que entra por una línea contesta por la misma.
                ls.forEach { marcarConexion(it.n, mapOf("in-interface" to it.puerto)) }
                if (plan.modo == Modo.REPARTIR_BANCOS && venezolana != null) {
                    BANCOS.forEach {
                        api.agregar("/ip/firewall/address-list/add", mapOf("list" to "pz-bancos", "address" to it, "comment" to "$TAG bancos"))
                    }
                    marcarConexion(venezolana.n, mapOf("in-interface-list" to "!WAN", "dst-address-list" to "pz-bancos"))
                }
                ponerPcc(api, ls.map { it.n }, ls.map { it.tipo.bajada }, null)
                for (l in ls) for (c in listOf("prerouting", "output")) api.agregar("/ip/firewall/mangle/add", mapOf(
                    "chain" to c, "connection-mark" to "pz-linea${l.n}", "action" to "mark-routing",
                    "new-routing-mark" to "pz-linea${l.n}", "passthrough" to "no", "comment" to "$TAG ${l.n} reparto",
                ) + if (c == "prerouting") mapOf("in-interface-list" to "!WAN") else emptyMap())
            }

            if (api.comando("/ip/firewall/nat/print").none { it["action"] == "masquerade" && it["out-interface-list"] == "WAN" })
                api.agregar("/ip/firewall/nat/add", mapOf("chain" to "srcnat", "out-interface-list" to "WAN",
                    "action" to "masquerade", "comment" to "$TAG nat"))

            var texto = "Balanceo puesto. Confírmalo en $MINUTOS minutos o el router vuelve solo a como estaba."
            val salida = plan.salida
            if (salida != null) {
                // Si el puerto ya tiene su red (directa o por su puente), se usa esa.
                val red = api.comando("/interface/bridge/port/print").firstOrNull { it["interface"] == salida }?.get("bridge") ?: salida
                val ip = api.comando("/ip/address/print").firstOrNull { it["interface"] == red }?.get("address")
                if (ip != null) onMensaje("La salida $salida usa la red $ip")
                else {
                    onMensaje("Salida por $salida: red $RED_SALIDA.0/24")
                    val c = "$TAG salida"
                    api.agregar("/ip/address/add", mapOf("address" to "$RED_SALIDA.1/24", "interface" to salida, "comment" to c))
                    if (api.comando("/interface/list/print").any { it["name"] == "LAN" })
                        api.agregar("/interface/list/member/add", mapOf("list" to "LAN", "interface" to salida, "comment" to c))
                    if (plan.salidaDhcp) {
                        api.agregar("/ip/pool/add", mapOf("name" to SCRIPT, "ranges" to "$RED_SALIDA.10-$RED_SALIDA.254", "comment" to c))
                        api.agregar("/ip/dhcp-server/add", mapOf("name" to SCRIPT, "interface" to salida,
                            "address-pool" to SCRIPT, "comment" to c))
                        api.agregar("/ip/dhcp-server/network/add", mapOf("address" to "$RED_SALIDA.0/24",
                            "gateway" to "$RED_SALIDA.1", "dns-server" to "$RED_SALIDA.1", "comment" to c))
                    } else texto += " En lo que va detrás pon IP $RED_SALIDA.2, máscara 255.255.255.0, puerta y DNS $RED_SALIDA.1."
                }
            }

            // El plan y la vuelta atrás, que corre el programador si no se confirma.
            val fuente = buildString {
                append("# $TAG modo=${plan.modo.name} uso=${plan.uso.name} salida=${salida ?: "-"}\n")
                ls.forEach { append("# linea ${it.n} ${it.puerto} ${it.nombre.replace("\n", " ")}\n") }
                MENUS.forEach { append("$it/remove [find comment~\"^$TAG\"]\n") }
                append("# antes\n"); antes.forEach { append(it).append('\n') }; append("# fin\n")
                append("/system/scheduler/remove [find name=\"$VOLVER\"]\n/system/script/remove [find name=\"$SCRIPT\"]\n")
            }
            api.agregar("/system/script/add", mapOf("name" to SCRIPT, "source" to fuente, "policy" to "read,write,test",
                "comment" to "$TAG (vuelta atrás)"))
            api.agregar("/system/scheduler/add", mapOf("name" to VOLVER, "interval" to "${MINUTOS}m",
                "on-event" to "/system script run $SCRIPT", "policy" to "read,write,test", "comment" to "$TAG (sin confirmar)"))
            onMensaje("Listo")
            return Resultado(texto)
        } catch (e: Exception) {
            // A medias no sirve: se quita lo puesto y el router queda como estaba.
            runCatching { volver(api, antes) }
            throw e
        }
    }

    /** Baja un archivo de prueba por la tabla de la línea [n] y mide su velocidad. */
    fun medir(api: RouterOsApi, n: Int, datosContados: Boolean = false, onTramo: () -> RouterOsApi): Medida {
        val url = urlMedir + if (datosContados) 2_000_000 else 25_000_000
        val host = runCatching { URI(url).host }.getOrNull() ?: throw RouterOsError("Dirección de prueba inválida: $url")
        // Mientras se mide, lo que el router baje de ese servidor sale solo por la línea n.
        val lista = api.agregar("/ip/firewall/address-list/add", mapOf("list" to "pz-medir", "address" to host, "comment" to "$TAG medir"))
        val regla = api.agregar("/ip/firewall/mangle/add", mapOf("chain" to "output", "dst-address-list" to "pz-medir",
            "action" to "mark-routing", "new-routing-mark" to "pz-linea$n", "passthrough" to "no", "comment" to "$TAG medir"))
        val mbps = try {
            // Each stretch runs on its own connection: a long download would hold the shared one.
            (1..(if (datosContados) 1 else 3)).mapNotNull {
                runCatching {
                    onTramo().use { a ->
                        val f = a.comando("/tool/fetch", mapOf("url" to url, "keep-result" to "no"))
                            .lastOrNull { it["status"] == "finished" } ?: return@use null
                        val kib = f["downloaded"]?.toDoubleOrNull() ?: return@use null
                        kib * 1024 * 8 / 1e6 / segundos(f["duration"].orEmpty()).coerceAtLeast(0.1)
                    }
                }.getOrNull()
            }.maxOrNull()
        } finally {
            runCatching { api.comando("/ip/firewall/mangle/remove", mapOf(".id" to regla)) }
            runCatching { api.comando("/ip/firewall/address-list/remove", mapOf(".id" to lista)) }
        }
        return Medida(n, mbps, mbps?.let { "%.1f Mbps".format(it) } ?: "no bajó nada: ¿está caída?")
    }

    /** Segundos de un tiempo de RouterOS: `3s`, `1m2s`, `850ms` o `00:00:03`. */
    private fun segundos(t: String): Double =
        if (':' in t) t.split(':').fold(0.0) { s, x -> s * 60 + (x.toDoubleOrNull() ?: 0.0) }
        else Regex("([\\d.]+)(ms|[wdhms])").findAll(t).sumOf { m ->
            m.groupValues[1].toDouble() * when (m.groupValues[2]) {
                "w" -> 604800.0; "d" -> 86400.0; "h" -> 3600.0; "m" -> 60.0; "ms" -> 0.001; else -> 1.0
            }
        }

    /** Reparte según lo medido ([bj]: línea → Mbps); las líneas sin medida toman la menor. En respaldo no hay nada que repartir. */
    fun reajustar(api: RouterOsApi, bj: Map<Int, Int>) {
        val reglas = marcado(api)
        val pcc = reglas.filter { it["per-connection-classifier"] != null }
        if (pcc.isEmpty() || bj.isEmpty()) return
        val lineas = pcc.mapNotNull { it["comment"]?.removePrefix("$TAG ")?.substringBefore(' ')?.toIntOrNull() }.distinct().sorted()
        pcc.forEach { api.comando("/ip/firewall/mangle/remove", mapOf(".id" to it[".id"]!!)) }
        val antesDe = reglas.firstOrNull { it["action"] == "mark-routing" }?.get(".id")
        ponerPcc(api, lineas, lineas.map { bj[it] ?: bj.values.min() }, antesDe)
    }
}
