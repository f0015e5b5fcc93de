/*
 * Gathers the app's network work: finding the default gateway from the host's route table or the
 * pz.redLocal property, choosing the local IPv4 address on that gateway's network, listing nearby
 * WiFi networks on Windows, and sending GET or form POST requests. The gateway and address lookups
 * run shell commands synchronously through correr, while vecinas and web switch to the IO
 * dispatcher. Failures are turned into null or empty lists instead of being thrown. amarrarAlWifi
 * only returns true, wifi only returns null, and soltar does nothing.
 */
package app.solvedor.pinzona.instalador

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLConnection
import java.util.Collections

/**
 * Todo el trato de la app con la red, en un solo lugar: la compuerta, las
 * direcciones propias, las redes vecinas y los pedidos web.
 */
object Red {

    fun amarrarAlWifi(ctx: Context): Boolean = true

    fun wifi(ctx: Context): RedPc? = null

    fun soltar(ctx: Context) {}

    /**
     * Keeps site-local IPv4 addresses from interfaces that are up, not loopback and not virtual.
     * Any exception while enumerating gives an empty list.
     */
    private fun ipsLocales(): List<Inet4Address> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>().filter { it.isSiteLocalAddress }
    }.getOrDefault(emptyList())

    /** Compuerta real, no supuesta: la tabla de rutas de este sistema (con `-Dpz.redLocal`, esa dirección). */
    fun puertaEnlace(ctx: Context): String? = System.getProperty("pz.redLocal") ?: runCatching {
        // If os.name is missing, the empty string falls through to the ip route branch.
        val os = System.getProperty("os.name").orEmpty()
        // Matches the dotted-quad shape only and does not check that each octet is 255 or less.
        val ip = Regex("""\b(\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3})\b""")
        when {
            // Keeps default-route rows whose gateway is an address, which skips On-link rows, and
            // picks the lowest metric. With metrics 25 and 35, the gateway of the 25 row wins; an
            // unparseable metric counts as 9999.
            os.startsWith("Windows") ->
                correr("route", "print", "-4", "0.0.0.0").lines()
                    .map { it.trim().split(Regex("\\s+")) }
                    .filter { it.size >= 5 && it[0] == "0.0.0.0" && it[1] == "0.0.0.0"
                              && ip.matches(it[2]) }
                    .minByOrNull { it[4].toIntOrNull() ?: 9999 }?.get(2)
            os.contains("Mac") ->
                correr("route", "-n", "get", "default").lines()
                    .firstOrNull { it.trim().startsWith("gateway:") }
                    ?.substringAfter(':')?.trim()?.takeIf { ip.matches(it) }
            else -> // Linux y Android
                correr("ip", "route").lines().firstOrNull { it.startsWith("default") }
                    ?.let { ip.find(it)?.value }
        }
    }.getOrNull()

    /** La dirección propia, la que casa con la red de la compuerta; si ninguna casa, la primera local. */
    fun ipTelefono(ctx: Context): String? {
        val gw = puertaEnlace(ctx)?.substringBeforeLast('.')
        val ips = ipsLocales()
        return (ips.firstOrNull { gw != null && it.hostAddress.substringBeforeLast('.') == gw }
            ?: ips.firstOrNull())?.hostAddress
    }

    /** Redes WiFi que se oyen desde acá, por canal. Solo en Windows, con netsh. */
    suspend fun vecinas(ctx: Context): List<Vecina> = withContext(Dispatchers.IO) {
        if (!System.getProperty("os.name").orEmpty().startsWith("Windows")) return@withContext emptyList()
        runCatching {
            val p = ProcessBuilder("netsh", "wlan", "show", "networks", "mode=bssid")
                .redirectErrorStream(true).start()
            // Reads all output before waitFor so a full pipe cannot stall the process.
            val texto = p.inputStream.bufferedReader(charset("CP850")).readText()
            p.waitFor()
            // ssid and senal carry the latest values across lines. Each channel line emits one
            // entry, so the order SSID, signal, channel in the output matters.
            val res = ArrayList<Vecina>(); var ssid = ""; var senal = 0
            texto.lines().forEach { raw ->
                val l = raw.trim(); val v = l.substringAfter(':', "").trim()
                when {
                    Regex("^SSID \\d+").containsMatchIn(l) -> ssid = v
                    (l.startsWith("Se") && l.contains('%')) || l.startsWith("Signal") ->
                        senal = v.removeSuffix("%").trim().toIntOrNull() ?: 0
                    l.startsWith("Canal") || l.startsWith("Channel") ->
                        v.toIntOrNull()?.let { ch -> res.add(Vecina(ssid, Canales.mhz(ch), senal / 2 - 100)) }
                }
            }
            res
        }.getOrDefault(emptyList())
    }

    class RedPc {
        fun openConnection(u: URL): URLConnection = u.openConnection()
    }

    data class Respuesta(val codigo: Int, val cuerpo: String)

    suspend fun web(ctx: Context, url: String, post: Map<String, String>? = null, tiempoMs: Int = 6000): Respuesta? =
        withContext(Dispatchers.IO) { runCatching {   // null si falla (sin red, timeout...)
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = tiempoMs; readTimeout = tiempoMs
                // Redirects are returned as is, and their body is read from inputStream because
                // 3xx falls within 200..399.
                instanceFollowRedirects = false
                useCaches = false
                if (post != null) {
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Encodes keys and values as UTF-8, so {"a":"x y"} is sent as a=x+y.
                    val enc: (String) -> String = { java.net.URLEncoder.encode(it, "UTF-8") }
                    outputStream.bufferedWriter().apply {
                        write(post.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }); flush()
                    }
                }
                try {
                    // For 4xx and 5xx the errorStream may be null, which yields an empty body.
                    val stream = if (responseCode in 200..399) inputStream else errorStream
                    Respuesta(responseCode, stream?.bufferedReader()?.readText().orEmpty())
                } finally { disconnect() }
            }
        }.getOrNull() }

    /** Corre un comando y devuelve su salida, con los errores mezclados. */
    private fun correr(vararg c: String): String {
        // Merges stderr into stdout, reads everything before waiting, and ignores the exit code.
        val p = ProcessBuilder(*c).redirectErrorStream(true).start()
        val t = p.inputStream.bufferedReader().readText()
        p.waitFor()
        return t
    }
}
