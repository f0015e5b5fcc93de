package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Base64
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lee las tarjetas de red de la PC y, si hace falta, le pone una IP
 * "temporal" en la misma red del router, o la vuelve a automático (DHCP).
 *
 * Los cambios en la tarjeta se hacen con permiso de administrador, a través de
 * la ventanita de Windows que lo pide.
 */
object AdaptadoresPc {

    data class Adaptador(
        val nombre: String,
        val indice: Int,
        val dhcp: Boolean,
        val ips: List<Pair<String, Int>>,   // ip, prefijo
        val puerta: String?,
        val dns: List<String>,
    ) {
        val ipsTexto get() = ips.joinToString { "${it.first}/${it.second}" }
    }

    // === Red: ¿la PC alcanza al router? =======================================

    private fun aNumero(ip: String): Long {
        val p = InetAddress.getByName(ip).address
        return p.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
    }

    /** ¿Están en la misma subred? (solo IPv4) */
    private fun mismaRed(a: String, b: String, prefijo: Int): Boolean = runCatching {
        // A prefix of 0 or less gives mask 0, so any two IPs match. A /24 gives 0xFFFFFF00.
        val mascara = if (prefijo <= 0) 0L else (0xFFFFFFFFL shl (32 - prefijo)) and 0xFFFFFFFFL
        (aNumero(a) and mascara) == (aNumero(b) and mascara)
    }.getOrDefault(false)

    /** Todas las IPv4 que tiene la PC en interfaces activas y reales. */
    fun ipsLocales(): List<Pair<String, Int>> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { ni ->
                ni.interfaceAddresses.mapNotNull { ia ->
                    val v4 = ia.address as? Inet4Address ?: return@mapNotNull null
                    v4.hostAddress to ia.networkPrefixLength.toInt()
                }
            }
            .filter {  // las IP de enlace local (169.254.x) no sirven: no hay red real
                // Link-local addresses are dropped, so a card with only 169.254.x is treated as
                // having no network.
                !it.first.startsWith("169.254.")
            }
    }.getOrElse { emptyList() }

    /** ¿Alguna IP de la PC cae en la misma red que esta IP? */
    fun enRedDe(ip: String): Boolean {
        // Loopback targets count as reachable without looking at the interfaces.
        if (ip.startsWith("127.") || ip == "localhost") return true // la propia PC
        return ipsLocales().any { (mia, pref) -> mismaRed(mia, ip, pref) }
    }

    // === Tarjetas: leerlas con PowerShell =====================================

    fun leer(): List<Adaptador> {
        if (!Sistema.esWindows) return emptyList()
        val ps = """
            ${'$'}r = Get-NetAdapter -Physical | Where-Object Status -eq 'Up' | ForEach-Object {
              ${'$'}i = ${'$'}_.ifIndex
              ${'$'}c = Get-NetIPInterface -InterfaceIndex ${'$'}i -AddressFamily IPv4 -ErrorAction SilentlyContinue
              ${'$'}ips = @(Get-NetIPAddress -InterfaceIndex ${'$'}i -AddressFamily IPv4 -ErrorAction SilentlyContinue | Select-Object IPAddress, PrefixLength)
              ${'$'}gw = (Get-NetRoute -InterfaceIndex ${'$'}i -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue | Select-Object -First 1).NextHop
              ${'$'}dns = @((Get-DnsClientServerAddress -InterfaceIndex ${'$'}i -AddressFamily IPv4 -ErrorAction SilentlyContinue).ServerAddresses)
              [pscustomobject]@{ nombre = ${'$'}_.Name; indice = ${'$'}i; dhcp = [string]${'$'}c.Dhcp; ips = ${'$'}ips; puerta = ${'$'}gw; dns = ${'$'}dns }
            }
            ConvertTo-Json -InputObject @(${'$'}r) -Depth 4 -Compress
        """.trimIndent()

        return runCatching {
            val p = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", ps,
            ).redirectErrorStream(true).start()
            // The output is read fully before waitFor, so a full pipe cannot keep the process
            // blocked.
            val salida = p.inputStream.bufferedReader().readText()
            p.waitFor()
            // PowerShell a veces mete texto delante; el JSON empieza en el primer "["
            val json = salida.substring(salida.indexOf('['))
            val a = JSONArray(json)
            (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                val ips = o.optJSONArray("ips") ?: JSONArray()
                val dns = o.optJSONArray("dns") ?: JSONArray()
                Adaptador(
                    nombre = o.optString("nombre"),
                    indice = o.optInt("indice"),
                    dhcp = !o.optString("dhcp").equals("Disabled", ignoreCase = true),
                    ips = (0 until ips.length()).map { ips.getJSONObject(it) }.map {
                        // A missing prefix defaults to 24.
                        it.optString("IPAddress") to it.optInt("PrefixLength", 24)
                    },
                    puerta = o.optString("puerta").takeIf { it.isNotBlank() && it != "null" },
                    dns = (0 until dns.length()).map { dns.getString(it) },
                )
            }
        }.getOrElse {
            Bitacora.anotar("No se pudieron leer las tarjetas de red: $it")
            emptyList()
        }
    }

    /** La tarjeta cableada típica: "Ethernet" si existe, si no la primera activa. */
    fun preferida(): Adaptador? = leer().let { l -> l.firstOrNull { it.nombre.contains("Ethernet", ignoreCase = true) } ?: l.firstOrNull() }

    /**
     * Tarjetas activas con IP fija en las que NINGUNA de sus IP está en la red del router.
     */
    fun manualesFueraDeRed(ipRouter: String): List<Adaptador> =
        leer().filter { !it.dhcp && it.ips.none { (ip, pref) -> mismaRed(ip, ipRouter, pref) } }

    /** Vuelve una tarjeta al modo DHCP. */
    suspend fun ponerAutomatico(a: Adaptador): String? = withContext(Dispatchers.IO) {
        try {
            // A card already on DHCP only loses its default route. A fixed-IP card is switched to
            // DHCP and its DNS is reset.
            val ps = if (a.dhcp) "Remove-NetRoute -InterfaceIndex ${a.indice} -DestinationPrefix '0.0.0.0/0' -Confirm:${'$'}false -ErrorAction SilentlyContinue"
                     else         "Set-NetIPInterface -InterfaceIndex ${a.indice} -Dhcp Enabled; Set-DnsClientServerAddress -InterfaceIndex ${a.indice} -ResetServerAddresses"
            // Cambiar la tarjeta pide permiso de administrador.
            elevado(ps)
            // null means the change was accepted.
            null
        } catch (e: Throwable) {
            Bitacora.anotar("No se pudo poner ${a.nombre} en automático: $e")
            "No se pudo cambiar ${a.nombre}: $e"
        }
    }

    /**
     * Espera, revisando cada segundo, a que la PC caiga en la red del router o
     * se agote el tiempo.
     */
    suspend fun esperarRed(ipRouter: String, segundos: Int = 25): Boolean {
        // Checks up to segundos + 1 times, about one second apart, with a final check after the
        // last wait.
        repeat(segundos) {
            if (enRedDe(ipRouter)) return true
            delay(1000)
        }
        return enRedDe(ipRouter)
    }

    // === Ventanita de Windows ("¿quieres permitir...?") =======================

    /** Archivo donde se anota la IP temporal puesta por la app. */
    internal val archivoTemporal get() = File(Sistema.carpeta, "ip-temporal.json")
    val hayTemporal get() = archivoTemporal.exists()
    fun descripcionTemporal(): String = runCatching {
        JSONObject(archivoTemporal.readText()).optString("texto")
    }.getOrDefault("")

    /** Corre el comando como administrador; falla si no se dio el permiso. */
    internal fun elevado(cmd: String) {
        // Start-Process throws if the Windows prompt is refused, which gives exit 5. With -Wait it
        // exits 0 after cmd ends, whatever cmd returned.
        val codigo = Base64.getEncoder().encodeToString(cmd.toByteArray(Charsets.UTF_16LE))
        val ps = "try { Start-Process powershell -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList '-NoProfile -NonInteractive -ExecutionPolicy Bypass -EncodedCommand $codigo'; exit 0 } catch { exit 5 }"
        val p = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", ps,
        ).redirectErrorStream(true).start()
        // The output is drained before waitFor, so the process cannot stall on a full pipe.
        p.inputStream.bufferedReader().readText()
        // A nonzero exit code becomes an exception, which the callers turn into a message.
        if (p.waitFor() != 0) throw Exception("No se cambió: hay que darle \"Sí\" a la ventanita de Windows que pide permiso.")
    }

    /**
     * Pone una IP temporal en la misma red del router. No toca el DNS.
     * Devuelve null si resultó, o el motivo si Windows lo rechazó.
     */
    suspend fun ponerTemporal(a: Adaptador, ipRouter: String): String? = withContext(Dispatchers.IO) {
        try {
            // Una IP vecina del router, al final del rango, distinta de la propia y del router.
            val yo = ipsLocales().firstOrNull { (ip, pref) -> mismaRed(ip, ipRouter, pref) }
                ?: a.ips.firstOrNull()
                ?: throw Exception("la PC no tiene ninguna IP local")
            // The prefix is taken from the PC's own IP in the router's network, or else from the
            // card's own IP, not from the router.
            val prefijo = yo.second
            val mascara = if (prefijo <= 0) 0L else (0xFFFFFFFFL shl (32 - prefijo)) and 0xFFFFFFFFL
            val red = aNumero(ipRouter) and mascara
            val falsa = listOf(254L, 253L, 251L, 249L, 247L)
                .firstNotNullOfOrNull { sufijo ->
                    val cand = ((red or sufijo) and 0xFFFFFFFFL)
                    // Turns the number back into dotted text, one byte per octet.
                    val ip = "${(cand shr 24) and 255}.${(cand shr 16) and 255}.${(cand shr 8) and 255}.${cand and 255}"
                    ip.takeIf { ip != yo.first && ip != ipRouter }
                } ?: throw Exception("no encontré una IP libre en esa red")

            // Text saved for the user. If the card has no gateway, the network address with .1 at
            // the end is shown, e.g. 192.168.1.1.
            val prior = "$falsa/${yo.second} (${a.puerta ?: "${red shr 24}.${(red shr 16) and 255}.${(red shr 8) and 255}.1"})"
            val ps = "Remove-NetRoute -InterfaceIndex ${a.indice} -DestinationPrefix '0.0.0.0/0' -Confirm:\$false -ErrorAction SilentlyContinue; " +
                     "New-NetIPAddress -InterfaceIndex ${a.indice} -IPAddress '$falsa' -PrefixLength ${prefijo} -Confirm:\$false -ErrorAction SilentlyContinue"
            // Se anota antes de tocarla, para poder restaurarla aunque algo salga mal.
            archivoTemporal.writeText(org.json.JSONObject().put("texto", "${a.nombre}: antes era $prior").toString())
            elevado(ps)
            null
        } catch (e: Throwable) {
            // On any failure the note is removed, so hayTemporal does not report a change that was
            // never accepted.
            archivoTemporal.delete()
            Bitacora.anotar("No se pudo poner la IP temporal: $e")
            "No se pudo cambiar ${a.nombre}: $e"
        }
    }

    /**
     * Vuelve lo que la app cambió: las tarjetas físicas quedan en automático (DHCP)
     * y se borra el archivo de la IP temporal.
     */
    suspend fun quitarTemporal(): String? = withContext(Dispatchers.IO) {
        try {
            // Every physical card is reset to DHCP and automatic DNS, not just the one that was
            // changed.
            val ps = "Remove-NetIPAddress -IPAddress '127.0.0.2' -Confirm:\$false -ErrorAction SilentlyContinue; " +
                     "Get-NetAdapter -Physical | ForEach-Object { Set-NetIPInterface -InterfaceIndex \$_.ifIndex -Dhcp Enabled -ErrorAction SilentlyContinue; Set-DnsClientServerAddress -InterfaceIndex \$_.ifIndex -ResetServerAddresses -ErrorAction SilentlyContinue }"
            elevado(ps)
            // Reached only if elevado did not throw, so the note stays when the permission was
            // refused.
            archivoTemporal.delete()  // solo si salió bien
            null
        } catch (e: Throwable) {
            Bitacora.anotar("No se pudo quitar la IP temporal: $e")
            "Quedó una IP temporal puesta: ${e}. Hay que volver la tarjeta a automático a mano."
        }
    }
}
