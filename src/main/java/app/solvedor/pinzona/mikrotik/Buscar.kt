/*
 * Finds devices that answer MNDP discovery on the local Wi-Fi network. enRed holds a multicast
 * lock, sends an empty query to UDP port 5678 every 1.5 s until the deadline, and passes each
 * reply to leer. leer parses the reply's TLV fields into an Encontrado. Results are keyed by IP,
 * and the first reply from an IP wins. The DHCP gateway is added afterwards if it is not already
 * listed.
 */
package app.solvedor.pinzona.mikrotik

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Buscar {

    /** Escucha anuncios MNDP en la red durante [segundos] segundos. */
    suspend fun enRed(ctx: Context, segundos: Int = 5): List<Encontrado> =
        withContext(Dispatchers.IO) {
            val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Without the lock, Wi-Fi may filter out broadcast replies. Because the lock is not
            // reference-counted, the single release below undoes the acquire.
            val lock = wifi.createMulticastLock("pinzona-mndp").apply {
                setReferenceCounted(false); acquire()
            }
            // This map keeps devices in arrival order and drops repeated announcements from the
            // same IP.
            val vistos = linkedMapOf<String, Encontrado>()
            try {
                DatagramSocket(null).use { s ->
                    s.reuseAddress = true
                    s.broadcast = true
                    // The short timeout wakes the loop so it can check the deadline and resend
                    // even when nobody answers.
                    s.soTimeout = 700
                    // If port 5678 is taken, the socket binds to any free port, which only
                    // receives packets addressed to that port.
                    try { s.bind(InetSocketAddress(5678)) } catch (_: Throwable) { s.bind(InetSocketAddress(0)) }

                    val pregunta = ByteArray(4) // MNDP pide anuncios con un paquete vacío
                    val fin = System.currentTimeMillis() + segundos * 1000L
                    var ultimoEnvio = 0L
                    val buf = ByteArray(1500)
                    while (System.currentTimeMillis() < fin) {
                        // The first pass always sends because ultimoEnvio starts at 0.
                        if (System.currentTimeMillis() - ultimoEnvio > 1500) {
                            try {
                                s.send(DatagramPacket(pregunta, 4,
                                    InetAddress.getByName(System.getProperty("pz.redLocal") ?: "255.255.255.255"), 5678))
                            } catch (_: Throwable) {}
                            // This is set even after a failed send, so errors do not cause a
                            // resend on every pass.
                            ultimoEnvio = System.currentTimeMillis()
                        }
                        val p = DatagramPacket(buf, buf.size)
                        // Only timeouts are skipped; any other error ends the loop through the
                        // outer catch, keeping what was found.
                        try { s.receive(p) } catch (e: SocketTimeoutException) { continue }
                        // This skips our own 4-byte query and any reply with no field data after
                        // the first TLV header.
                        if (p.length <= 8) continue
                        val e = leer(buf, p.length, p.address.hostAddress ?: continue) ?: continue
                        vistos.putIfAbsent(e.ip, e)
                    }
                }
            } catch (_: Exception) {
            } finally {
                runCatching { lock.release() }
            }

            // Añade la puerta de enlace del WiFi aunque no haya respondido.
            val gw = wifi.dhcpInfo?.gateway ?: 0
            if (gw != 0) {
                // The gateway int is little-endian, so 0x0101A8C0 gives 192.168.1.1.
                val ip = "${gw and 0xff}.${(gw shr 8) and 0xff}.${(gw shr 16) and 0xff}.${(gw shr 24) and 0xff}"
                if (vistos.none { it.key == ip }) {
                    vistos[ip] = Encontrado(ip, "Puerta de enlace del WiFi", "", "", "")
                }
            }
            vistos.values.toList()
        }

    /** MNDP es TLV: [tipo u16][longitud u16][valor]. */
    private fun leer(b: ByteArray, n: Int, origen: String): Encontrado? {
        val m = LinkedHashMap<Int, ByteArray>()
        var i = 4
        while (i + 4 <= n) {
            val t = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
            val l = ((b[i + 2].toInt() and 0xff) shl 8) or (b[i + 3].toInt() and 0xff)
            // A truncated field stops parsing but keeps the fields already read.
            if (i + 4 + l > n) break
            m[t] = b.copyOfRange(i + 4, i + 4 + l)
            i += 4 + l
        }
        if (m.isEmpty()) return null
        fun txt(t: Int) = m[t]?.let { String(it, Charsets.UTF_8) } ?: ""
        // The IP field is used only when it is 4 bytes; otherwise the sender address is used.
        val ip = m[0x0011]?.takeIf { it.size == 4 }
            ?.joinToString(".") { (it.toInt() and 0xff).toString() } ?: origen
        val mac = m[0x0001]?.joinToString(":") { "%02X".format(it) } ?: ""
        return Encontrado(
            ip = ip,
            identidad = txt(0x0005),
            modelo = txt(0x000c),
            version = txt(0x0007).substringBefore(' '),
            mac = mac,
        )
    }
}
