package app.solvedor.pinzona.mikrotik

import app.solvedor.pinzona.data.tr
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Cliente del acceso remoto: habla con el servidor de PinZona en su puerto
 * 443, sobre TLS fijado a un pin propio.
 *
 * Protocolo de una línea por conexión:  PZ1 COMANDO args...  →
 *   OK ...   o   ERR motivo
 */
object Remoto {
    // -Dpz.remoto=host[:puerto] lleva a otro servidor (el suplente de stubs/remoto) y -Dpz.remotoPin
    // da el pin de su llave; sin ellas, el servidor de PinZona y su pin.
    val HOST get() = System.getProperty("pz.remoto").orEmpty().substringBefore(':').ifBlank { "203.0.113.10" }
    val PUERTO get() = System.getProperty("pz.remoto").orEmpty().substringAfter(':', "").toIntOrNull() ?: 443

    private val PIN get() = System.getProperty("pz.remotoPin") ?: "tTDwVdASkS7tLX74kJNn7rxyHvqgIFDEOuSf/A2sLd8="

    /**
     * Trust rests only on the SHA-256 of the leaf certificate's public key matching PIN. Any other
     * key is rejected even if a CA signed it, and a key change on the server needs a new PIN.
     */
    private val confiarSoloEnPinZona = object : X509TrustManager {
        // This client never accepts client certificates, so the check always throws.
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
            throw CertificateException()
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            // chain[0] is the server's own certificate. Hashing its encoded SubjectPublicKeyInfo
            // and Base64-encoding it gives a 44-character string like PIN.
            val hecho = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256")
                    .digest(chain[0].publicKey.encoded)
            )
            if (hecho != PIN) throw CertificateException(tr("No es el servidor de PinZona"))
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private val ctx: SSLContext by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(confiarSoloEnPinZona), null)
        }
    }

    private fun abrir(tiempoMs: Int = 12000): SSLSocket {
        val crudo = Socket().apply {
            tcpNoDelay = true
            connect(InetSocketAddress(HOST, PUERTO), tiempoMs)
            // The same time limit bounds the TCP connect and then every read, including the
            // handshake and the reply line.
            soTimeout = tiempoMs
        }
        // The socket is wrapped with autoClose = true, so closing the TLS socket also closes the
        // TCP socket under it.
        return (ctx.socketFactory.createSocket(
            crudo, HOST, PUERTO, true,
        ) as SSLSocket).apply { startHandshake() }
    }

    private fun linea(i: InputStream): String {
        val b = StringBuilder()
        while (true) {
            val c = i.read()
            // The line ends at end of stream or at '\n'. A '\r' before the newline would stay in
            // the text, and each byte is read as one character, so non-ASCII replies would not
            // decode.
            if (c < 0 || c == '\n'.code) break
            b.append(c.toChar())
            // A reply is cut at 301 characters so that a server that never sends a newline cannot
            // grow the buffer without limit.
            if (b.length > 300) break
        }
        return b.toString()
    }

    private fun pedir(orden: String): List<String> =
        abrir().use { s ->
            s.outputStream.write((orden + "\n").toByteArray())
            s.outputStream.flush()
            val resp = linea(s.inputStream).split(' ')
            // A reply such as "ERR espera" is mapped through error(). An empty or unknown reason
            // gives the generic message.
            if (resp.firstOrNull() != "OK") throw RouterOsError(error(resp.getOrNull(1)))
            // The "OK" word is dropped, so index 0 is the first value after it.
            resp.drop(1)
        }

    private fun error(c: String?) = when (c) {
        "ocupado" -> "Ese router ya tiene acceso remoto en otra cuenta. " +
            "Si es tuyo, escríbenos por soporte y lo pasamos a tu cuenta."
        "espera" -> "Activaste varios routers seguidos. " +
            "Espera un rato (máximo 3 por hora) y vuelve a intentar."
        "router" -> "Ese router no tiene acceso remoto en tu cuenta. " +
            "Actívalo estando en su WiFi."
        "sesion" -> "Tu sesión de PinZona venció. Entra de nuevo a tu cuenta."
        "apagado" -> "El router no está conectado al servidor de PinZona " +
            "(¿apagado o sin internet?)."
        "pausado" -> "El acceso remoto de este router está en pausa. " +
            "Escríbenos por WhatsApp o a soporte@ayuda.example para activarlo."
        "permiso" -> "Tu usuario de vendedor no puede hacer esto en el acceso remoto, " +
            "o este router no te lo asignaron."
        "pro" -> "El acceso remoto es de los planes pagados. " +
            "Escoge tu plan en Más → Planes."
        "tope" -> "Llegaste al máximo de routers con acceso remoto de tu plan. " +
            "Pásate a un plan con más routers (Más → Planes)."
        else -> "El servidor de PinZona no respondió bien."
    }

    data class Registro(val ip: String, val llaveVps: String, val endpoint: String, val puerto: Int)

    /** Registra un router en el servidor y devuelve los datos del túnel. */
    fun registrar(token: String, llaveRouter: String, serial: String): Registro {
        /**
         * The serial goes in as one word: a blank serial is sent as "sin-serial" and spaces become
         * '_', because fields are split on ' '.
         */
        val r = pedir("PZ1 REGISTRAR $token $llaveRouter ${serial.ifBlank { "sin-serial" }.replace(' ', '_')}")
        /**
         * The reply must carry ip, server key, endpoint and port, in that order. A short reply
         * throws IndexOutOfBounds and a non-numeric port throws NumberFormatException.
         */
        return Registro(r[0], r[1], r[2], r[3].toInt())
    }

    /** Segundos desde el último contacto entre el router y el servidor. */
    fun ultimoContacto(token: String, ip: String): Int =
        pedir("PZ1 ESTADO $token $ip")[0].toInt()

    fun quitar(token: String, ip: String) {
        pedir("PZ1 QUITAR $token $ip")
    }

    /**
     * Estado de la puerta: dónde escucha winbox, dónde escucha la web y
     * cuánto queda (en segundos). segundos == 0 ⇒ cerrada; segundos < 0 ⇒
     * «siempre abierta».
     */
    data class Puerta(val winbox: Int, val web: Int, val segundos: Int) {
        /**
         * Negative values count as open too, because segundos < 0 means always open.
         */
        val abierta get() = segundos != 0
        val siempre get() = segundos < 0
    }

    private fun puerta(r: List<String>) = Puerta(r[0].toInt(), r[1].toInt(), r[2].toInt())

    fun abrirPuerta(
        token: String, ip: String, minutos: Int,
        puertoWinbox: Int = 8291, puertoWeb: Int = 80,
    ): Puerta = puerta(pedir("PZ1 ABRIR $token $ip $minutos $puertoWinbox $puertoWeb"))

    fun verPuerta(token: String, ip: String): Puerta = puerta(pedir("PZ1 PUERTA $token $ip"))

    fun cerrarPuerta(token: String, ip: String): Puerta = puerta(pedir("PZ1 CERRAR $token $ip"))

    /**
     * Túnel hacia el router. Devuelve el socket TLS ya conectado y aceptado
     * por el servidor; si algo falla, lo cierra y relanza el error.
     */
    fun tunel(token: String, ip: String, tiempoMs: Int = 15000): Socket {
        // Unlike pedir, the socket is not closed on success. The caller owns it and must close it.
        val s = abrir(tiempoMs)
        try {
            s.outputStream.write(("PZ1 TUNEL $token $ip\n").toByteArray())
            s.outputStream.flush()
            val resp = linea(s.inputStream).split(' ')
            if (resp.firstOrNull() != "OK") throw RouterOsError(error(resp.getOrNull(1)))
            // After "OK" the same stream carries the tunnel traffic, so only the first line is
            // read here.
            return s
        } catch (e: Exception) {
            runCatching { s.close() }
            throw e
        }
    }

    // --- ROUTEROS 7 (local, por el winbox del propio router) ---

    /**
     * Deja el router listo para el acceso remoto: la interfaz
     * WireGuard propia y su llave pública.
     * Error legible si no es RouterOS 7.
     */
    fun prepararRouter(api: RouterOsApi): String {
        val ver = api.comando("/system/resource/print").firstOrNull()?.get("version") ?: ""
        // An empty or missing version also fails here and shows an empty version in the message.
        if (!ver.startsWith("7")) {
            throw RouterOsError(
                tr("Este router tiene RouterOS {0}. El acceso remoto para RouterOS 6 " +
                    "llega en la próxima versión de PinZona.", ver))
        }
        val todas = api.comando("/interface/wireguard/print")
        val mia = todas.firstOrNull { it["name"] == IF }
        if (mia == null) {
            // Elegir un puerto que ninguna otra interfaz WireGuard del router use.
            val ocupados = todas.mapNotNull { it["listen-port"] }.toSet()
            // first() throws NoSuchElementException if all 61 ports from 13240 to 13300 are
            // already taken.
            val puerto = (13240..13300).first { it.toString() !in ocupados }
            api.agregar("/interface/wireguard/add", mapOf(
                "name" to IF,
                "listen-port" to puerto.toString(),
                "comment" to NOTA,
            ))
        }
        // The key is read again after the add, because add does not return it. If the key is
        // missing, the result is an empty string.
        return api.comando("/interface/wireguard/print",
            consulta = listOf("name=$IF")).first()["public-key"].orEmpty()
    }

    /** Arma el túnel con los datos que dio el servidor (idempotente). */
    fun conectarRouter(api: RouterOsApi, r: Registro) {
        // Old peers and addresses on the interface are removed before new ones are added. That
        // way, running this again leaves exactly one of each.
        api.comando("/interface/wireguard/peers/print", consulta = listOf("interface=$IF"))
            .forEach { api.comando("/interface/wireguard/peers/remove", mapOf(".id" to it[".id"].orEmpty())) }
        api.agregar("/interface/wireguard/peers/add", mapOf(
            "interface" to IF,
            "public-key" to r.llaveVps,
            "endpoint-address" to r.endpoint,
            "endpoint-port" to r.puerto.toString(),
            "allowed-address" to "10.88.0.1/32",
            "persistent-keepalive" to "25s",
            "comment" to "PinZona: servidor",
        ))
        api.comando("/ip/address/print", consulta = listOf("interface=$IF"))
            .forEach { api.comando("/ip/address/remove", mapOf(".id" to it[".id"].orEmpty())) }
        api.agregar("/ip/address/add", mapOf(
            "address" to r.ip + "/16", "interface" to IF, "comment" to NOTA))
        // El paquete entra por input: regla que acepta SOLO al servidor de
        // PinZona sobre la interfaz del túnel, antes de la primera regla.
        api.comando("/ip/firewall/filter/print")
            .filter { it["comment"] == NOTA }
            .forEach { api.comando("/ip/firewall/filter/remove", mapOf(".id" to it[".id"].orEmpty())) }
        // This is read after old PinZona rules are removed, so place-before never points at a rule
        // that was just deleted. On an empty filter list the rule is simply added.
        val primera = api.comando("/ip/firewall/filter/print").firstOrNull()?.get(".id")
        val datos = mutableMapOf(
            "chain" to "input", "in-interface" to IF, "src-address" to "10.88.0.1",
            "action" to "accept", "comment" to NOTA)
        if (primera != null) datos["place-before"] = primera
        api.agregar("/ip/firewall/filter/add", datos)
        // Encenderlo si estaba apagado.
        val t = api.comando("/interface/wireguard/print", consulta = listOf("name=$IF")).first()
        if (t["disabled"] == "true") {
            api.comando("/interface/wireguard/set", mapOf(".id" to t[".id"].orEmpty(), "disabled" to "no"))
        }
    }

    // Quita del router todo lo que crea conectarRouter y prepararRouter.
    fun quitarDelRouter(api: RouterOsApi) {
        // Firewall rules are found by comment, not by interface, so any rule with NOTA as its
        // comment is removed.
        api.comando("/ip/firewall/filter/print").filter { it["comment"] == NOTA }
            .forEach { api.comando("/ip/firewall/filter/remove", mapOf(".id" to it[".id"].orEmpty())) }
        api.comando("/ip/address/print", consulta = listOf("interface=$IF"))
            .forEach { api.comando("/ip/address/remove", mapOf(".id" to it[".id"].orEmpty())) }
        api.comando("/interface/wireguard/print", consulta = listOf("name=$IF"))
            .forEach { api.comando("/interface/wireguard/remove", mapOf(".id" to it[".id"].orEmpty())) }
    }

    const val IF = "pz-remoto"
    const val NOTA = "PinZona: acceso remoto"
}
