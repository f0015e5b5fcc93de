/*
 * Reads the adapter state that ponerTemporal saved as JSON, puts it back through elevated netsh
 * commands (DHCP, or the first saved static address with its gateway and first DNS server), then
 * deletes the saved file. The prefix-to-mask helper turns the stored prefix into dotted form.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Si quedó puesta una IP temporal de un test anterior, la quita y devuelve la
 * tarjeta a como estaba.
 *
 * @return qué se restauró
 */
suspend fun AdaptadoresPc.quitarTemporal(): String = withContext(Dispatchers.IO) {
    // Requires the file written by ponerTemporal; readText throws if it is missing.
    val anterior = JSONObject(archivoTemporal.readText())
    val indice = anterior.getInt("indice")
    if (anterior.getBoolean("dhcp")) {
        elevado(
            "netsh interface ipv4 set address name=$indice source=dhcp & " +
                "netsh interface ipv4 set dnsservers name=$indice source=dhcp & ipconfig /renew",
        )
    } else {
        val ips = anterior.getJSONArray("ips")
        val primera = ips.getString(0)
        val gw = anterior.optString("puerta")
        val dns = anterior.getJSONArray("dns")
        val ip = primera.substringBefore('/')
        val mascara = mascara(primera.substringAfter('/').toInt())
        val cmd = buildString {
            append("netsh interface ipv4 set address name=$indice static $ip $mascara")
            if (gw.isNotBlank()) append(" $gw")
            if (dns.length() > 0) append(" & netsh interface ipv4 set dnsservers name=$indice static ${dns.getString(0)} primary")
        }
        elevado(cmd)
    }
    // Reached only if elevado returns without throwing, so a failed restore keeps the saved data.
    archivoTemporal.delete()
    Bitacora.anotar("IP temporal quitada de ${anterior.optString("nombre")}")
    "Listo: la tarjeta \"${anterior.optString("nombre")}\" quedó como estaba."
}

/** 24 unos → 255.255.255.0. */
private fun mascara(prefijo: Int): String {
    // Prefix 24: 0xFFFFFFFF shifted left by 8, then cut to 32 bits, gives 0xFFFFFF00, which prints
    // as 255.255.255.0.
    val bits = (0xFFFFFFFFL shl (32 - prefijo)) and 0xFFFFFFFFL
    return "${bits shr 24 and 0xFFL}.${bits shr 16 and 0xFFL}.${bits shr 8 and 0xFFL}.${bits and 0xFFL}"
}
