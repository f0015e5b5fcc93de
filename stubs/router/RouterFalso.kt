package stubs.router

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.util.Base64
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * ROUTER DE PRUEBA (no es parte de la app): un MikroTik de mentira que habla la API de RouterOS
 * (TCP, palabras con largo, /login, !re/!done/!trap/!fatal, `.tag`) y FTP, para correr los
 * trabajos de PinZona en esta máquina sin un router. Escucha solo en 127.0.0.1.
 *
 * Es un almacén genérico de menús ([Estado]) sembrado desde un archivo JSON (stubs/router/router.json)
 * y guardado de vuelta en él. Órdenes con efecto: /system/reboot, /system/reset-configuration (se anota en /log), /system/backup/save|load,
 * /export file=, print file=, /file/add|set|read|remove, /tool/fetch (solo a nombres que esta máquina
 * resuelve a 127.x, como la nube suplente: este router no tiene internet), /interface/monitor-traffic, /system/script/run (se anota en /log con su código, NO se
 * interpreta ningún script), /ip/dhcp-client/release|renew (el cliente vuelve a `bound`), /ping (contesta según
 * `alcanzables` del archivo, con un cliente DHCP con IP y, para nombres, con DNS; sin mandar paquetes) y
 * /system/device-mode/update mode=advanced (como si ya le hubieran cortado la corriente: queda en
 * avanzado y se reinicia). Con `red = true` también es el router de la red local en su dirección
 * `host`: contesta la búsqueda MNDP (UDP 5678) y la web del hotspot (80: GET y POST /login).
 *
 * Arranque: `mvn -q -B test-compile exec:exec -Dexec.executable=java -Dexec.classpathScope=test
 * -Dexec.args="-cp %classpath stubs.router.RouterFalso 8728 stubs/router/router.json 2121 target/router.json"`
 * (puerto API, datos, puerto FTP, dónde guardar el estado; por omisión el mismo archivo de datos).
 * En pruebas: `RouterFalso.iniciar(datos = File(...))` → `.puerto`, `.puertoFtp`, `.parar()`.
 */
class RouterFalso private constructor(datos: File, private val guardarEn: File?) {
    @Suppress("UNCHECKED_CAST")
    private val estado = Estado(Json.leer(datos.readText(Charsets.UTF_8)) as Map<String, Any?>)
    private val conexiones: MutableSet<Socket> = Collections.synchronizedSet(HashSet())
    private lateinit var servidor: ServerSocket
    private var ftp: FtpFalso? = null
    @Volatile private var activo = true
    /** Bytes por segundo de cada contador que crece, por `.id` y campo (para monitor-traffic). */
    private val tasas = HashMap<String, Double>()
    private var ultimoAvance = System.currentTimeMillis() - 1000

    val puerto: Int get() = servidor.localPort
    val puertoFtp: Int get() = ftp?.puerto ?: 0

    init {
        estado.filas("/file").forEach { f -> f["contents"]?.let { f["size"] = it.toByteArray(Charsets.UTF_8).size.toString() } }
    }

    private fun arrancar(puerto: Int, puertoFtp: Int, host: String, red: Boolean) {
        val lo = InetAddress.getByName(host)
        servidor = ServerSocket(puerto, 50, lo)
        ftp = FtpFalso(this, ServerSocket(puertoFtp, 50, lo))
        if (red) {
            val mndp = DatagramSocket(InetSocketAddress(lo, 5678))
            val web = ServerSocket(80, 50, lo)
            cierres += { mndp.close() }; cierres += { web.close() }
            thread(isDaemon = true, name = "router-falso-mndp") { buscarme(mndp) }
            thread(isDaemon = true, name = "router-falso-web") {
                while (activo) { val c = runCatching { web.accept() }.getOrNull() ?: break; thread(isDaemon = true) { runCatching { c.use { hotspotWeb(it) } } } }
            }
        }
        thread(isDaemon = true, name = "router-falso") {
            while (activo) {
                val s = runCatching { servidor.accept() }.getOrNull() ?: break
                conexiones += s
                thread(isDaemon = true) { runCatching { atender(s) }; conexiones -= s; runCatching { s.close() } }
            }
        }
        if (guardarEn != null) thread(isDaemon = true, name = "router-falso-guardar") {
            while (activo) { Thread.sleep(1000); if (estado.sucio) guardar() }
        }
    }

    private val cierres = mutableListOf<() -> Unit>()

    /** Cierra los puertos y las conexiones y guarda el estado. */
    fun parar() {
        activo = false
        runCatching { servidor.close() }
        cierres.forEach { runCatching(it) }
        ftp?.parar()
        cortarConexiones()
        if (estado.sucio) guardar()
    }

    private fun cortarConexiones() = synchronized(conexiones) { conexiones.toList() }.forEach { runCatching { it.close() } }

    private fun guardar() {
        val f = guardarEn ?: return
        val texto = synchronized(estado) { estado.sucio = false; Json.escribir(estado.aDatos()) }
        f.absoluteFile.parentFile?.mkdirs()
        f.writeText(texto + "\n", Charsets.UTF_8)
    }

    // ─── usuarios y archivos (también para FTP) ───

    internal fun clavesValidas(usuario: String, clave: String): Boolean = synchronized(estado) {
        estado.filas("/user").any { it["name"] == usuario && it["password"].orEmpty() == clave && it["disabled"] != "true" }
    }

    internal fun anotar(temas: String, mensaje: String) = synchronized(estado) {
        val log = estado.listas.getOrPut("/log") { mutableListOf() }
        log += linkedMapOf(".id" to estado.nuevoId(), "time" to estado.marca(), "topics" to temas, "message" to mensaje)
        while (log.size > 300) log.removeAt(0)
        estado.sucio = true
    }

    internal fun archivo(nombre: String): Fila? = synchronized(estado) { estado.filas("/file").firstOrNull { it["name"] == nombre } }

    /** Escribe (o reemplaza) el archivo [nombre] en el almacén de /file. */
    internal fun escribirArchivo(nombre: String, contenido: String, tipo: String? = null) = synchronized(estado) {
        val n = nombre.trim('/')
        val f = archivo(n) ?: linkedMapOf(".id" to estado.nuevoId(), "name" to n).also { estado.listas.getOrPut("/file") { mutableListOf() } += it }
        f["type"] = tipo ?: when (n.substringAfterLast('.', "")) {
            "backup" -> "backup"; "rsc" -> "script"; "" -> "file"; else -> ".${n.substringAfterLast('.')} file"
        }
        f["size"] = contenido.toByteArray(Charsets.UTF_8).size.toString()
        f.putIfAbsent("creation-time", estado.marca())
        f["last-modified"] = estado.marca()
        f["contents"] = contenido
        estado.sucio = true
    }

    /** Quita el archivo [f] (y lo que tenga dentro, si es una carpeta). */
    internal fun quitarArchivo(f: Fila) = synchronized(estado) {
        estado.listas["/file"]?.removeAll { it === f || it["name"].orEmpty().startsWith(f["name"] + "/") }
        estado.sucio = true
    }

    // ─── la red local: MNDP y la web del hotspot ───

    /** Contesta cada pregunta MNDP con el anuncio del router: MAC, identidad, versión, modelo e IPv4. */
    private fun buscarme(s: DatagramSocket) {
        val buf = ByteArray(1500)
        while (activo) {
            val p = DatagramPacket(buf, buf.size)
            if (runCatching { s.receive(p) }.isFailure) return
            val o = java.io.ByteArrayOutputStream().apply { write(ByteArray(4)) }
            // Only MAC, identity, version, board name and IPv4 are sent. RouterOS's MNDP
            // announcement also carries fields such as platform, uptime, software ID and interface
            // name.
            fun campo(t: Int, v: ByteArray) { o.write(byteArrayOf(0, t.toByte(), (v.size shr 8).toByte(), v.size.toByte())); o.write(v) }
            synchronized(estado) {
                val mac = estado.filas("/interface").firstOrNull()?.get("mac-address").orEmpty()
                campo(1, mac.split(':').filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray())
                campo(5, estado.unicos["/system/identity"]?.get("name").orEmpty().toByteArray())
                campo(7, estado.unicos["/system/resource"]?.get("version").orEmpty().toByteArray())
                campo(12, estado.unicos["/system/resource"]?.get("board-name").orEmpty().toByteArray())
            }
            campo(0x11, s.localAddress.address)
            runCatching { s.send(DatagramPacket(o.toByteArray(), o.size(), p.socketAddress)) }
        }
    }

    /** /login del hotspot: la página login.html de la carpeta del perfil; el POST de una ficha
     *  válida abre su sesión en /ip/hotspot/active (MAC de la tabla ARP o una hecha de la IP). */
    private fun hotspotWeb(c: Socket) {
        val ent = c.getInputStream().bufferedReader(Charsets.UTF_8)
        val (metodo, ruta) = (ent.readLine() ?: return).split(' ').let { it[0] to it.getOrElse(1) { "/" } }
        var largo = 0
        while (true) { val h = ent.readLine() ?: break; if (h.isEmpty()) break; if (h.startsWith("content-length:", true)) largo = h.substringAfter(':').trim().toInt() }
        val cuerpo = String(CharArray(largo).also { var n = 0; while (n < largo) { val r = ent.read(it, n, largo - n); if (r < 0) break; n += r } })
        val ip = c.inetAddress.hostAddress
        val (codigo, texto) = synchronized(estado) {
            val hs = estado.filas("/ip/hotspot").firstOrNull { it["disabled"] != "true" }
            val dir = estado.filas("/ip/hotspot/profile").firstOrNull { it["name"] == hs?.get("profile") }?.get("html-directory") ?: "hotspot"
            val pagina = archivo("$dir/login.html")?.get("contents").orEmpty()
            val f = cuerpo.split('&').associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            val u = estado.filas("/ip/hotspot/user").firstOrNull { it["name"] == f["username"] && it["password"].orEmpty() == f["password"].orEmpty() && it["disabled"] != "true" }
            when {
                // Only /login is served. Other hotspot pages, including the /status the 302 points
                // to, answer 404 here, while RouterOS serves them from the same folder.
                hs == null || ruta.substringBefore('?') != "/login" -> "404 Not Found" to ""
                // login.html is sent raw, with its `$(...)` variables left in place. RouterOS
                // fills them in before serving the page.
                metodo != "POST" || u == null -> "200 OK" to pagina
                else -> {
                    val mac = estado.filas("/ip/arp").firstOrNull { it["address"] == ip }?.get("mac-address")
                        ?: ("02:00:" + InetAddress.getByName(ip).address.joinToString(":") { "%02X".format(it) })
                    estado.agregar("/ip/hotspot/active", mapOf("server" to hs["name"].orEmpty(), "user" to u["name"]!!, "address" to ip,
                        "mac-address" to mac, "login-by" to "http-pap", "uptime" to "0s"))
                    anotar("hotspot,account,info,debug", "${u["name"]} ($ip): logged in")
                    "302 Found" to ""
                }
            }
        }
        val b = texto.toByteArray(Charsets.UTF_8)
        c.getOutputStream().apply {
            write(("HTTP/1.0 $codigo\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${b.size}\r\n" +
                (if (codigo.startsWith("302")) "Location: /status\r\n" else "") + "Connection: close\r\n\r\n").toByteArray())
            write(b); flush()
        }
    }

    // ─── protocolo de la API ───

    private fun atender(s: Socket) {
        val ent = BufferedInputStream(s.getInputStream())
        val sal = BufferedOutputStream(s.getOutputStream())
        val desde = s.inetAddress.hostAddress
        var usuario: String? = null
        while (activo) {
            val palabras = leerOracion(ent) ?: return
            if (palabras.isEmpty()) continue
            val tag = palabras.firstOrNull { it.startsWith(".tag=") }
            val cmd = palabras[0]
            val a = LinkedHashMap<String, String>()
            val q = mutableListOf<String>()
            for (p in palabras.drop(1)) when {
                p.startsWith("=") -> p.indexOf('=', 1).let { i -> if (i > 0) a[p.substring(1, i)] = p.substring(i + 1) else a[p.substring(1)] = "" }
                p.startsWith("?") -> q += p.drop(1)
            }
            fun responder(vararg o: List<String>) {
                for (x in o) { (x + listOfNotNull(tag)).forEach { escribirPalabra(sal, it) }; escribirPalabra(sal, "") }
                sal.flush()
            }
            if (cmd == "/login") {
                val u = a["name"].orEmpty()
                if (clavesValidas(u, a["password"].orEmpty())) {
                    usuario = u
                    anotar("system,info,account", "user $u logged in from $desde via api")
                    responder(listOf("!done"))
                } else {
                    anotar("system,error,critical", "login failure for user $u from $desde via api")
                    responder(listOf("!trap", "=message=invalid user name or password (6)"), listOf("!done"))
                }
                continue
            }
            if (cmd == "/quit") { responder(listOf("!fatal", "session terminated on request")); return }
            if (usuario == null) { responder(listOf("!trap", "=message=not logged in"), listOf("!done")); continue }
            val r = try {
                synchronized(estado) { avanzar(); ejecutar(cmd, a, q) }
            } catch (e: Exception) {   // lo que no sale se contesta con !trap, como el router
                responder(listOf("!trap", "=message=${(e as? Trampa)?.message ?: "failure: ${e.message}"}"), listOf("!done")); continue
            }
            if (r == null) {   // reinicio: el router corta todas las conexiones
                anotar("system,info", "router rebooted")
                synchronized(estado) { estado.uptimeBase = 0; estado.arranque = System.currentTimeMillis() }
                cortarConexiones()
                return
            }
            val (filas, ret) = r
            responder(*filas.map { f -> listOf("!re") + f.map { "=${it.key}=${it.value}" } }.toTypedArray(),
                listOfNotNull("!done", ret?.let { "=ret=$it" }))
        }
    }

    /** Ejecuta una orden: filas `!re` y el `ret` del `!done`; null = el router se reinicia. */
    private fun ejecutar(cmd: String, a: Map<String, String>, q: List<String>): Pair<List<Map<String, String>>, String?>? {
        val nada = emptyList<Map<String, String>>() to null
        // /system/shutdown only reboots here, so the API keeps listening.
        // /system/reset-configuration logs and reboots without clearing any menu. RouterOS would
        // power off and wipe the configuration respectively.
        when (cmd) {
            "/cancel" -> return nada
            "/system/reset-configuration" -> { anotar("system,info", "configuration reset, run-after-reset=${a["run-after-reset"].orEmpty()}"); return null }
            "/system/reboot", "/system/shutdown" -> return null
            "/system/backup/save" -> {
                val n = (a["name"] ?: (estado.unicos["/system/identity"]?.get("name") + "-" +
                    estado.ahora().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")))).removeSuffix(".backup")
                // The backup is the configuration menus written as JSON text, which
                // /system/backup/load reads back. A RouterOS .backup file is binary and cannot be
                // loaded here.
                escribirArchivo("$n.backup", Json.escribir(estado.menusConfig()))
                return nada
            }
            "/system/backup/load" -> {
                val n = a["name"].orEmpty()
                val f = archivo(n) ?: archivo("$n.backup") ?: throw Trampa("failure: no such file")
                val menus = runCatching { Json.leer(f["contents"].orEmpty()) as Map<*, *> }.getOrNull()
                    ?: throw Trampa("failure: backup file is corrupted")
                estado.listas.keys.removeAll { it !in estado.estadoMenus }
                estado.unicos.keys.removeAll { it !in estado.estadoMenus }
                estado.cargarMenus(menus); estado.sucio = true
                return null
            }
            "/export" -> {
                a["file"]?.let { escribirArchivo(it.removeSuffix(".rsc") + ".rsc", exportar("show-sensitive" in a)) }
                return nada
            }
            "/file/read" -> {
                val b = (archivo(a["file"].orEmpty()) ?: throw Trampa("no such item"))["contents"].orEmpty().toByteArray(Charsets.UTF_8)
                val desde = (a["offset"]?.toIntOrNull() ?: 0).coerceIn(0, b.size)
                var hasta = minOf(b.size, desde + (a["chunk-size"]?.toIntOrNull() ?: 4096))
                // Sin cortar un carácter UTF-8 por la mitad.
                while (hasta < b.size && hasta > desde && (b[hasta].toInt() and 0xC0) == 0x80) hasta--
                return listOf(mapOf("data" to String(b, desde, hasta - desde, Charsets.UTF_8))) to null
            }
            "/file/add" -> {
                val n = a["name"] ?: throw Trampa("failure: name not given")
                if (archivo(n.trim('/')) != null) throw Trampa("failure: file already exists")
                escribirArchivo(n, a["contents"].orEmpty(), if (a["type"] == "directory") "directory" else null)
                return nada
            }
            "/file/set" -> {
                val f = estado.buscar("/file", a[".id"] ?: a["numbers"]).first()
                a["contents"]?.let { escribirArchivo(f["name"]!!, it) }
                return nada
            }
            "/file/remove" -> { estado.buscar("/file", a[".id"] ?: a["numbers"]).forEach { quitarArchivo(it) }; return nada }
            "/tool/fetch" -> return buscarUrl(a)
            "/interface/monitor-traffic" -> return monitor(a)
            "/ping" -> return ping(a)
            "/ip/dhcp-client/release", "/ip/dhcp-client/renew" -> {   // el DHCP de arriba contesta: vuelve a tener IP
                estado.buscar("/ip/dhcp-client", a[".id"] ?: a["numbers"]).forEach { it["status"] = "bound" }
                estado.sucio = true
                return nada
            }
            "/system/script/run" -> {
                estado.buscar("/system/script", a[".id"] ?: a["number"] ?: a["numbers"]).forEach {
                    it["run-count"] = ((it["run-count"]?.toIntOrNull() ?: 0) + 1).toString()
                    it["last-started"] = estado.marca()
                    anotar("script,info", "ejecutado ${it["name"]}: ${it["source"].orEmpty()}")   // se anota lo que correría
                }
                estado.sucio = true
                return nada
            }
            "/system/package/update/check-for-updates" -> {
                // Como el router de verdad: la última versión de upgrade.mikrotik.com (la nube suplente).
                val u = estado.unicos.getOrPut("/system/package/update") { LinkedHashMap() }
                val rama = if (u["installed-version"].orEmpty().startsWith("6")) "NEWEST6.stable" else "NEWESTa7.stable"
                runCatching { buscarUrl(mapOf("url" to "https://upgrade.mikrotik.com/routeros/$rama", "output" to "user")).first[0]["data"]!! }
                    .onSuccess { u["latest-version"] = it.trim().substringBefore(' ')
                        u["status"] = if (u["latest-version"] == u["installed-version"]) "System is already up to date" else "New version is available" }
                    .onFailure { u["status"] = "ERROR: could not resolve dns name" }
                estado.sucio = true; return nada
            }
            "/system/package/update/install" -> {
                // Queda la última versión (y el firmware que la acompaña) y el router se reinicia.
                val u = estado.unicos["/system/package/update"] ?: return nada
                val nueva = u["latest-version"].orEmpty()
                if (nueva.isBlank() || nueva == u["installed-version"]) return nada
                u["installed-version"] = nueva; u["status"] = "System is already up to date"
                estado.unicos["/system/resource"]?.set("version", "$nueva (stable)")
                estado.unicos["/system/routerboard"]?.set("upgrade-firmware", nueva)
                estado.sucio = true; return null
            }
            "/system/routerboard/upgrade" -> {
                estado.unicos["/system/routerboard"]?.let { it["current-firmware"] = it["upgrade-firmware"].orEmpty() }
                estado.sucio = true; return nada
            }
            "/system/clock/set" -> { estado.ponerReloj(a); return nada }
            "/system/device-mode/update" -> if (a["mode"] == "advanced") {
                estado.unicos["/system/device-mode"]?.let { m -> m["mode"] = "advanced"; listOf("hotspot", "scheduler", "fetch").forEach { m[it] = "true" } }
                estado.sucio = true
                return null
            }
            "/system/clock/print" -> estado.reloj()
            "/queue/simple/print" -> colasContadas()
            "/system/resource/print" -> estado.unicos["/system/resource"]?.let { r ->
                r["uptime"] = Estado.duracion(estado.uptime())
                // cpu-load is a random value from 1 to 14, not a measured load as on RouterOS.
                r["cpu-load"] = Random.nextInt(1, 15).toString()
            }
        }
        if (cmd in estado.ordenes) return nada
        val menu = cmd.substringBeforeLast('/')
        val verbo = cmd.substringAfterLast('/')
        if (!estado.existe(menu)) throw Trampa("no such command prefix")
        if (verbo == "print" && a["file"] != null) {
            val texto = estado.imprimir(menu, a, q).withIndex().joinToString("\n") { (i, f) ->
                "$i " + f.filterKeys { it != ".id" && it != "contents" }.entries.joinToString(" ") { "${it.key}=${it.value}" }
            }
            escribirArchivo(a["file"]!!.removeSuffix(".txt") + ".txt", texto)
            return nada
        }
        // Campos que el router calcula al agregar: llaves de WireGuard y la red de una dirección IP.
        if (verbo == "add" && menu == "/interface/wireguard" && "private-key" !in a)
            return emptyList<Map<String, String>>() to estado.agregar(menu, a + llavesWireGuard())
        if (verbo == "add" && menu == "/ip/address" && "network" !in a) a["address"]?.takeIf { Regex("[0-9.]+/[0-9]+").matches(it) }?.split('/')?.let { (ip, largo) ->
            val n = ip.split('.').fold(0L) { x, b -> (x shl 8) or b.toLong() } and
                (0xFFFFFFFFL shl (32 - largo.toInt()))
            val red = (3 downTo 0).joinToString(".") { ((n shr (8 * it)) and 0xFF).toString() }
            return emptyList<Map<String, String>>() to estado.agregar(menu, a + ("network" to red))
        }
        return estado.verbo(menu, verbo, a, q) ?: throw Trampa("no such command or directory ($verbo)")
    }

    /** Un par de llaves X25519 en base64, como las genera RouterOS para una interfaz WireGuard. */
    private fun llavesWireGuard(): Map<String, String> {
        val par = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val pub = (par.public as XECPublicKey).u.toByteArray().reversedArray().copyOf(32)
        val priv = (par.private as XECPrivateKey).scalar.get()
        val b64 = Base64.getEncoder()
        return mapOf("private-key" to b64.encodeToString(priv), "public-key" to b64.encodeToString(pub))
    }

    /** Hace crecer los contadores de `crecimiento` según el tiempo pasado y guarda sus tasas. */
    private fun avanzar() {
        val ahora = System.currentTimeMillis()
        val dt = (ahora - ultimoAvance) / 1000.0
        if (dt < 0.25) return
        ultimoAvance = ahora
        for ((clave, campos) in estado.crecimiento) for (f in estado.listas[clave.substringBefore('?')].orEmpty()) {
            if (f["running"] == "false" || f["disabled"] == "true" || !estado.cumple(f, clave.substringAfter('?', "#"))) continue
            for ((campo, porSeg) in campos) {
                val suma = porSeg * dt * (0.3 + Random.nextDouble() * 1.4)
                tasas[f[".id"] + campo] = suma / dt
                f[campo] = if (campo == "uptime") Estado.duracion(Estado.segundos(f[campo].orEmpty()) + dt.toLong())
                else ((f[campo]?.toLongOrNull() ?: 0L) + suma.toLong()).toString()
            }
        }
        estado.sucio = true
    }

    /** Cada cola simple cuenta lo de las sesiones del hotspot de sus destinos: `bytes` y `rate` (bits/s) "subida/bajada". */
    private fun colasContadas() = estado.listas["/queue/simple"].orEmpty().forEach { c ->
        val ips = c["target"].orEmpty().split(',').map { it.substringBefore('/') }
        val s = estado.filas("/ip/hotspot/active").filter { it["address"] in ips && c["disabled"] != "true" }
        fun par(f: (Fila, String) -> Long) = "${s.sumOf { f(it, "bytes-in") }}/${s.sumOf { f(it, "bytes-out") }}"
        c["bytes"] = par { a, k -> a[k]?.toLongOrNull() ?: 0L }
        c["rate"] = par { a, k -> ((tasas[a[".id"] + k] ?: 0.0) * 8).toLong() }
    }

    private fun monitor(a: Map<String, String>): Pair<List<Map<String, String>>, String?> {
        val n = a["interface"].orEmpty()
        val i = estado.filas("/interface").firstOrNull { it["name"] == n }
            ?: throw Trampa("input does not match any value of interface")
        fun t(campo: String, x: Int) = ((tasas[i[".id"] + campo] ?: 0.0) * x).toLong().toString()
        return listOf(linkedMapOf("name" to n, "rx-packets-per-second" to t("rx-packet", 1), "rx-bits-per-second" to t("rx-byte", 8),
            "tx-packets-per-second" to t("tx-packet", 1), "tx-bits-per-second" to t("tx-byte", 8))) to null
    }

    /** /ping desde el estado: contestan las direcciones de `alcanzables` (con internet), las del propio router
     *  y las de sus clientes; las demás dan timeout. No sale ningún paquete. */
    private fun ping(a: Map<String, String>): Pair<List<Map<String, String>>, String?> {
        val host = a["address"] ?: throw Trampa("missing value for address")
        val propias = estado.filas("/ip/address").map { it["address"].orEmpty().substringBefore('/') }
        val clientes = (estado.filas("/ip/dhcp-server/lease") + estado.filas("/ip/hotspot/active")).map { it["address"] }
        // Afuera (`alcanzables`) solo con un cliente DHCP con IP (o sin DHCP: IP fija), y un nombre
        // solo con DNS: los de /ip/dns o los que da ese cliente (use-peer-dns).
        val dhcp = estado.listas["/ip/dhcp-client"].orEmpty().filter { it["disabled"] != "true" }
        val conIp = dhcp.filter { it["status"] == "bound" }
        val dns = estado.unicos["/ip/dns"]?.get("servers").orEmpty().isNotBlank() || conIp.any { it["use-peer-dns"] == "true" }
        val afuera = (dhcp.isEmpty() || conIp.isNotEmpty()) && (dns || Regex("[0-9.]+").matches(host))
        val demora = estado.alcanzables[host]?.takeIf { afuera } ?: when (host) { in propias, "127.0.0.1" -> 0.05; in clientes -> 1.5; else -> null }
        val rtts = mutableListOf<Double>()
        fun ms(x: Double) = "${x.toInt()}ms${((x * 1000) % 1000).toInt()}us"
        return (0 until (a["count"]?.toIntOrNull() ?: 4)).map { i ->
            val f = linkedMapOf("seq" to i.toString(), "host" to host)
            if (demora != null) {
                val t = demora * (0.8 + Random.nextDouble() * 0.4)
                rtts += t
                f += mapOf("size" to "56", "ttl" to "64", "time" to ms(t))
            } else f += mapOf("status" to "timeout")
            f += mapOf("sent" to "${i + 1}", "received" to "${rtts.size}", "packet-loss" to "${100 * (i + 1 - rtts.size) / (i + 1)}")
            if (rtts.isNotEmpty()) f += mapOf("min-rtt" to ms(rtts.min()), "avg-rtt" to ms(rtts.average()), "max-rtt" to ms(rtts.max()))
            f
        } to null
    }

    /** /tool/fetch: baja la URL a un archivo, como el router; sin internet, solo llega a 127.0.0.1. */
    private fun buscarUrl(a: Map<String, String>): Pair<List<Map<String, String>>, String?> {
        val url = a["url"] ?: throw Trampa("failure: url not given")
        val u = runCatching { URI(url) }.getOrElse { throw Trampa("failure: invalid url") }
        // Un nombre vale si esta máquina lo resuelve a 127.x (p. ej. la nube suplente por su archivo de hosts).
        if (u.host == null || runCatching { !InetAddress.getByName(u.host).isLoopbackAddress }.getOrDefault(true))
            throw Trampa("failure: could not resolve dns name")
        val datos = runCatching {
            u.toURL().openConnection().apply {
                connectTimeout = 5000; readTimeout = 10000
                if (this is HttpsURLConnection && a["check-certificate"] == "no") {
                    sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(SinRevisar), null) }.socketFactory
                    setHostnameVerifier { _, _ -> true }
                }
            }.getInputStream().use { it.readBytes() }
        }.getOrElse { throw Trampa("failure: ${it.message ?: "connection failed"}") }
        val texto = String(datos, Charsets.UTF_8)
        // duration is always 1s whatever the transfer took, while RouterOS reports the elapsed
        // time.
        val fila = linkedMapOf("status" to "finished", "downloaded" to "${(datos.size + 1023) / 1024}",
            "total" to "${(datos.size + 1023) / 1024}", "duration" to "1s")
        if (a["output"] == "user") fila["data"] = texto
        else if (a["keep-result"] != "no" && a["output"] != "none")
            escribirArchivo(a["dst-path"] ?: u.path.substringAfterLast('/').ifBlank { "index.html" }, texto)
        return listOf(fila) to null
    }

    /** check-certificate=no: cualquier certificado vale. */
    private object SinRevisar : X509TrustManager {
        override fun checkClientTrusted(c: Array<X509Certificate>, t: String) {}
        override fun checkServerTrusted(c: Array<X509Certificate>, t: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /** /export: la configuración como script .rsc (sin los menús de estado). */
    private fun exportar(sensible: Boolean): String {
        val rb = estado.unicos["/system/routerboard"].orEmpty()
        val ver = estado.unicos["/system/resource"]?.get("version").orEmpty().substringBefore(' ')
        val sb = StringBuilder("# ${estado.marca()} by RouterOS $ver\n# model = ${rb["model"]}\n# serial number = ${rb["serial-number"]}\n")
        val secretos = setOf("password", "private-key", "passphrase", "security.passphrase", "wpa2-pre-shared-key")
        val contadores = setOf(".id", "running", "dynamic", "invalid", "uptime", "bytes-in", "bytes-out", "rx-byte", "tx-byte",
            "rx-packet", "tx-packet", "run-count", "last-started", "next-run")
        fun linea(f: Map<String, String>) = f.filter { (k, v) -> k !in contadores && (sensible || k !in secretos) && !(k == "disabled" && v == "false") }
            .entries.joinToString(" ") { (k, v) -> "$k=" + if (Regex("[A-Za-z0-9_.:,/*+@-]+").matches(v)) v
                else "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("\n", "\\n") + "\"" }
        for ((menu, m) in estado.menusConfig()) {
            @Suppress("UNCHECKED_CAST")
            val filas = if (m is List<*>) (m as List<Map<String, String>>).filter { it["dynamic"] != "true" } else listOf(m as Map<String, String>)
            if (filas.isEmpty()) continue
            sb.append(menu.replace('/', ' ').trim().let { "/$it" }).append('\n')
            filas.forEach { sb.append(if (m is List<*>) "add " else "set ").append(linea(it)).append('\n') }
        }
        return sb.toString()
    }

    companion object {
        /** Arranca el router de prueba con los datos de [datos]; [guardarEn] null = no guarda nada.
         *  Los puertos 0 toman uno libre: mira [puerto] y [puertoFtp]. [red]: ver la clase. */
        fun iniciar(puerto: Int = 0, datos: File = File("stubs/router/router.json"), puertoFtp: Int = 0,
                    guardarEn: File? = null, host: String = "127.0.0.1", red: Boolean = false): RouterFalso =
            RouterFalso(datos, guardarEn).apply { arrancar(puerto, puertoFtp, host, red) }

        /** `[puerto=8728] [datos=stubs/router/router.json] [puertoFtp=2121] [guardarEn=datos] [host]`;
         *  con [host] (p. ej. 127.0.0.2) también es el router de la red local (`-Dpz.redLocal=host` en la app). */
        @JvmStatic
        fun main(args: Array<String>) {
            val datos = File(args.getOrNull(1) ?: "stubs/router/router.json")
            val h = args.getOrNull(4) ?: "127.0.0.1"
            val r = iniciar(args.getOrNull(0)?.toInt() ?: 8728, datos, args.getOrNull(2)?.toInt() ?: 2121,
                File(args.getOrNull(3) ?: datos.path), h, args.size > 4)
            Runtime.getRuntime().addShutdownHook(Thread { r.parar() })
            println("Router de prueba en $h:${r.puerto} (API) y $h:${r.puertoFtp} (FTP); estado en ${args.getOrNull(3) ?: datos.path}")
            while (r.activo) Thread.sleep(1000)
        }

        // Palabras de la API: largo en 1 a 5 bytes y luego UTF-8.
        private fun leerOracion(e: InputStream): List<String>? {
            val out = mutableListOf<String>()
            while (true) {
                val n = leerLargo(e) ?: return null
                if (n == 0) return out
                val b = e.readNBytes(n)
                if (b.size < n) return null
                out += String(b, Charsets.UTF_8)
            }
        }

        private fun leerLargo(e: InputStream): Int? {
            fun b(): Int = e.read().also { if (it < 0) throw java.io.EOFException() }
            return runCatching {
                val b0 = b()
                when {
                    b0 and 0x80 == 0 -> b0
                    b0 and 0xC0 == 0x80 -> ((b0 and 0x3F) shl 8) or b()
                    b0 and 0xE0 == 0xC0 -> ((b0 and 0x1F) shl 16) or (b() shl 8) or b()
                    b0 and 0xF0 == 0xE0 -> ((b0 and 0x0F) shl 24) or (b() shl 16) or (b() shl 8) or b()
                    else -> (b() shl 24) or (b() shl 16) or (b() shl 8) or b()
                }
            }.getOrNull()
        }

        private fun escribirPalabra(s: OutputStream, p: String) {
            val b = p.toByteArray(Charsets.UTF_8)
            val n = b.size
            val largo = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x4000 -> byteArrayOf((n shr 8 or 0x80).toByte(), n.toByte())
                n < 0x200000 -> byteArrayOf((n shr 16 or 0xC0).toByte(), (n shr 8).toByte(), n.toByte())
                n < 0x10000000 -> byteArrayOf((n shr 24 or 0xE0).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
                else -> byteArrayOf(0xF0.toByte(), (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
            }
            s.write(largo); s.write(b)
        }
    }
}
