package android.net.wifi

class WifiManager() {

    class MulticastLock {
        fun setReferenceCounted(b: Boolean) {}
        fun acquire() {}
        fun release() {}
    }

    fun createMulticastLock(tag: String): MulticastLock = MulticastLock()

    class DhcpInfo(val gateway: Int)

    // Toma las redes IPv4 privadas de las interfaces activas, supone el gateway en .1
    // y se queda con el primero que acepta conexión en el puerto 8728.
    // Con -Dpz.redLocal el único candidato es esa dirección (router de prueba en esta máquina).
    val dhcpInfo: DhcpInfo? get() = try {
        val candidatos = System.getProperty("pz.redLocal")?.let { listOf(java.net.InetAddress.getByName(it).address) } ?: java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.interfaceAddresses }
            .mapNotNull { it.address as? java.net.Inet4Address }
            .filter { it.isSiteLocalAddress }
            .map { it.address }
            .map { byteArrayOf(it[0], it[1], it[2], 1) }
            .distinctBy { it.toList() }

        // No subnet answering on 8728 gives a null gateway. Any exception also yields null.
        val gw = candidatos.firstOrNull { g ->
            try {
                java.net.Socket().use {
                    // Candidates are probed one after another, each waiting up to 400 ms.
                    it.connect(java.net.InetSocketAddress(java.net.InetAddress.getByAddress(g), 8728), 400)
                }
                true
            } catch (t: Throwable) { false }
        } ?: return null

        DhcpInfo(
            (gw[0].toInt() and 0xFF) or
            ((gw[1].toInt() and 0xFF) shl 8) or
            ((gw[2].toInt() and 0xFF) shl 16) or
            ((gw[3].toInt() and 0xFF) shl 24)
        )
    } catch (t: Throwable) { null }
}
