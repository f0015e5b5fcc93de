/*
 * Suplente del servidor de acceso remoto de PinZona (stand-in: el del fabricante, que llega a los routers
 * por WireGuard, no se puede tener). Habla el protocolo de mikrotik/Remoto.kt: una línea `PZ1 ORDEN args`
 * por conexión, sobre TLS con su propia llave (remoto.p12, clave "pinzona"). La app llega aquí con
 * -Dpz.remoto=<host>:<puerto> y acepta la llave con -Dpz.remotoPin=<el pin que imprime al arrancar>.
 * Contesta desde su propio estado (un archivo JSON): los routers registrados por cuenta (la cuenta de un
 * token sale de las sesiones que guarda la nube suplente en su datos.json), su dirección 10.88.x.y, su
 * último contacto y su puerta. No hay WireGuard: el túnel de todo router lleva a la API del router de
 * prueba que se le da al arrancar. TUNEL empalma la conexión TLS con esa API; ESTADO cuenta como contacto
 * que esa API conteste; ABRIR abre en la dirección del suplente dos puertos que llevan al winbox y a la
 * web del router (en el host de su API), hasta que se cierran o pasan sus minutos.
 * La llave se hizo así:
 *   keytool -genkeypair -alias remoto -keyalg EC -groupname secp256r1 -startdate 2000/01/01 -validity 73000
 *     -dname "CN=PinZona acceso remoto suplente" -keystore remoto.p12 -storetype PKCS12 -storepass pinzona
 */
package stubs.remoto

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** El servidor de acceso remoto suplente: [arrancar] lo pone a escuchar; [parar] lo apaga. */
class RemotoSuplente(
    private val router: InetSocketAddress,
    private val nube: File,
    private val archivo: File,
    val direccion: InetAddress = InetAddress.getLoopbackAddress(),
    private val puertoPedido: Int = 0,
    llaves: File = File("stubs/remoto/remoto.p12"),
) {
    private val d = if (archivo.exists()) JSONObject(archivo.readText()) else JSONObject().put("sig", 0).put("routers", JSONArray())
    private val ks = KeyStore.getInstance("PKCS12").apply { llaves.inputStream().use { load(it, CLAVE) } }
    private val hilos = Executors.newCachedThreadPool { r -> Thread(r, "remoto").apply { isDaemon = true } }
    private val puertas = ConcurrentHashMap<String, Puerta>()
    private var servidor: ServerSocket? = null

    /** Base64 del SHA-256 de la llave pública del certificado: el valor de -Dpz.remotoPin. */
    val pin: String = Base64.getEncoder().encodeToString(sha(ks.getCertificate("remoto").publicKey.encoded))
    val puerto: Int get() = servidor?.localPort ?: 0

    /** La llave pública del lado del servidor que REGISTRAR da al router para su peer. */
    private val llaveServidor: String = d.optString("llave").ifBlank {
        Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }).also { d.put("llave", it) }
    }

    fun arrancar(): RemotoSuplente {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, CLAVE) }.keyManagers, null, null)
        val s = ctx.serverSocketFactory.createServerSocket(puertoPedido, 50, direccion)
        servidor = s
        aceptar(s) { atender(it) }
        println("[remoto] escuchando en ${direccion.hostAddress}:$puerto, pin $pin; los túneles van a $router")
        return this
    }

    fun parar() {
        runCatching { servidor?.close() }
        puertas.values.forEach { it.cerrar() }
        hilos.shutdownNow()
    }

    private fun aceptar(s: ServerSocket, f: (Socket) -> Unit) = hilos.execute {
        while (!s.isClosed) runCatching { val c = s.accept(); hilos.execute { f(c) } }
    }

    private fun atender(s: Socket) {
        var hacia: Socket? = null
        try {
            s.soTimeout = 15_000
            val w = linea(s.getInputStream()).split(' ')
            var r = if (w.size < 3 || w[0] != "PZ1") "ERR" else synchronized(d) { responder(w[1], w[2], w.drop(3)) }
            if (w.getOrNull(1) == "TUNEL" && r == "OK") {
                // In this stub every TUNEL, whatever router ip it names, is spliced to the one
                // router API given at start.
                hacia = runCatching { Socket().apply { connect(router, 5000) } }.getOrNull()
                if (hacia == null) r = "ERR apagado"
            }
            s.getOutputStream().apply { write("$r\n".toByteArray()); flush() }
            hacia?.let { s.soTimeout = 0; empalmar(s, it) }
        } catch (_: Exception) {
        } finally {
            if (hacia == null) runCatching { s.close() }
        }
    }

    private fun responder(orden: String, token: String, a: List<String>): String {
        val cuenta = cuentaDe(token) ?: return "ERR sesion"
        val routers = d.getJSONArray("routers")
        val lista = (0 until routers.length()).map { routers.getJSONObject(it) }
        if (orden == "REGISTRAR") {
            val llave = a.getOrElse(0) { "" }
            val serial = a.getOrElse(1) { "sin-serial" }
            val r = lista.firstOrNull { if (serial == "sin-serial") it.optString("llave") == llave else it.optString("serial") == serial }
            if (r != null && r.getInt("cuenta") != cuenta) return "ERR ocupado"
            val n = r ?: JSONObject().put("ip", nuevaIp()).also { routers.put(it) }
            n.put("cuenta", cuenta).put("llave", llave).put("serial", serial)
            guardar()
            // This stub opens no listener on PUERTO_WG; the address and port are only handed back
            // to the router.
            return "OK ${n.getString("ip")} $llaveServidor ${direccion.hostAddress} $PUERTO_WG"
        }
        val ip = a.getOrElse(0) { "" }
        val r = lista.firstOrNull { it.optString("ip") == ip && it.getInt("cuenta") == cuenta } ?: return "ERR router"
        return when (orden) {
            "ESTADO" -> "OK ${contacto(r)}"
            "QUITAR" -> {
                puertas.remove(ip)?.cerrar()
                routers.remove(lista.indexOf(r)); guardar(); "OK"
            }
            "ABRIR" -> {
                puertas.remove(ip)?.cerrar()
                val n = a.drop(1).map { it.toIntOrNull() ?: return "ERR" }
                if (n.size < 3 || contacto(r) != 0) return "ERR apagado"
                Puerta(n[0], n[1], n[2]).also { puertas[ip] = it }.texto()
            }
            "PUERTA" -> puertas[ip]?.texto() ?: CERRADA
            "CERRAR" -> { puertas.remove(ip)?.cerrar(); CERRADA }
            "TUNEL" -> if (contacto(r) == 0) "OK" else "ERR apagado"
            else -> "ERR"
        }
    }

    /** Segundos desde que el router contestó por última vez (-1: nunca); antes se le pregunta. */
    private fun contacto(r: JSONObject): Int {
        // In this stub contact only means that the single test router's API accepts a connection
        // within 1.5 s, so all registered routers turn reachable or unreachable together.
        if (runCatching { Socket().use { it.connect(router, 1500) } }.isSuccess) { r.put("visto", System.currentTimeMillis()); guardar() }
        val visto = r.optLong("visto", 0)
        return if (visto == 0L) -1 else ((System.currentTimeMillis() - visto) / 1000).toInt()
    }

    /** La cuenta del token según las sesiones de la nube suplente (guardadas por el SHA-256 del token). */
    private fun cuentaDe(token: String): Int? = runCatching {
        val h = sha(token.toByteArray()).joinToString("") { "%02x".format(it) }
        JSONObject(nube.readText()).getJSONObject("sesiones").getJSONObject(h).getInt("cuenta")
    }.getOrNull()

    private fun nuevaIp(): String {
        val n = d.getInt("sig") + 1
        d.put("sig", n)
        return "10.88.${n / 250}.${n % 250 + 1}"
    }

    /**
     * Dos puertos en [direccion] que llevan al winbox y a la web del router durante [minutos]
     * (0 o menos: siempre abierta).
     */
    private inner class Puerta(minutos: Int, winbox: Int, web: Int) {
        private val hasta = if (minutos > 0) System.currentTimeMillis() + minutos * 60_000L else 0L
        private val oyentes = listOf(winbox, web).map { destino ->
            ServerSocket(0, 50, direccion).also { ss ->
                aceptar(ss) { c ->
                    if (segundos() == 0) { c.close(); cerrar() }
                    else runCatching { empalmar(c, Socket(router.address, destino)) }.onFailure { c.close() }
                }
            }
        }

        fun segundos(): Int = if (hasta == 0L) -1 else ((hasta - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0)
        fun texto(): String = if (segundos() == 0) CERRADA.also { cerrar() } else "OK ${oyentes[0].localPort} ${oyentes[1].localPort} ${segundos()}"
        fun cerrar(): Unit = oyentes.forEach { runCatching { it.close() } }
    }

    /** Pasa los bytes de un lado al otro hasta que alguno cierra; entonces cierra los dos. */
    private fun empalmar(a: Socket, b: Socket) {
        fun copiar(de: Socket, para: Socket) = hilos.execute {
            try { de.getInputStream().copyTo(para.getOutputStream()) } catch (_: Exception) {
            } finally { runCatching { de.close() }; runCatching { para.close() } }
        }
        copiar(a, b); copiar(b, a)
    }

    private fun linea(i: InputStream): String {
        val b = StringBuilder()
        while (b.length < 300) { val c = i.read(); if (c < 0 || c == '\n'.code) break; b.append(c.toChar()) }
        return b.toString()
    }

    private fun guardar() {
        archivo.absoluteFile.parentFile.mkdirs()
        val tmp = File(archivo.absoluteFile.parentFile, archivo.name + ".tmp")
        tmp.writeText(d.toString(1)); tmp.renameTo(archivo)
    }

    companion object {
        private val CLAVE = "pinzona".toCharArray()
        private const val CERRADA = "OK 0 0 0"
        /** Puerto del WireGuard del servidor que REGISTRAR da al router (aquí nadie escucha en él). */
        private const val PUERTO_WG = 13231
        private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    }
}

/**
 * Arranca el suplente: `[host:puerto] [API del router host:puerto] [datos.json de la nube] [estado]`,
 * por omisión 127.0.0.1:4443, 127.0.0.1:8728, stubs/nube/datos.json y target/remoto.json.
 */
fun main(args: Array<String>) {
    fun dir(i: Int, def: String) = args.getOrElse(i) { def }.let { InetSocketAddress(it.substringBefore(':'), it.substringAfter(':').toInt()) }
    val yo = dir(0, "127.0.0.1:4443")
    RemotoSuplente(dir(1, "127.0.0.1:8728"), File(args.getOrElse(2) { "stubs/nube/datos.json" }),
        File(args.getOrElse(3) { "target/remoto.json" }), yo.address, yo.port).arrancar()
    Thread.currentThread().join()
}
