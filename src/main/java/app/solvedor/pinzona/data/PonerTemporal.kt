package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.AdaptadoresPc.Adaptador
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pone la IP temporal: la misma del router cambiando el último número
 * (250, o 251 si el router es el 250) con máscara /24.
 *
 * @return la IP temporal puesta
 */
suspend fun AdaptadoresPc.ponerTemporal(ipRouter: String, a: Adaptador): String = withContext(Dispatchers.IO) {
    // It fails here before anything is written, so no temp file is left behind on other systems.
    if (!Sistema.esWindows) {
        throw Exception("Esto solo se hace solo en Windows. En Mac: Ajustes del Sistema → Red → " +
            "tu conexión → Detalles → TCP/IP → Manualmente.")
    }
    val base = ipRouter.substringBeforeLast('.')
    val mia = "$base.${if (ipRouter.endsWith(".250")) 251 else 250}"

    // Se guarda lo anterior para poder volver a como estaba después
    val anterior = JSONObject()
        .put("indice", a.indice).put("nombre", a.nombre).put("dhcp", a.dhcp)
        .put("ips", JSONArray(a.ips.map { "${it.first}/${it.second}" }))
        .put("puerta", a.puerta ?: "").put("dns", JSONArray(a.dns))
        .put(
            "texto",
            "La tarjeta \"${a.nombre}\" tiene la IP temporal $mia que puso PinZona para " +
                "entrar al router $ipRouter. Antes estaba " +
                (if (a.dhcp) "en automático" else "en manual con ${a.ipsTexto}") + ".",
        )
    // The previous setup is saved before netsh runs, so quitarTemporal can restore it even if this
    // call stops partway.
    archivoTemporal.writeText(anterior.toString())
    Bitacora.anotar("IP temporal $mia en ${a.nombre} (antes: ${if (a.dhcp) "automática" else a.ipsTexto})")

    elevado(
        "netsh interface ipv4 set address name=${a.indice} static $mia 255.255.255.0",
    )
    // If the adapter never joins the router's network, mia is still returned after about 15 s,
    // with no error.
    repeat(15) { // hasta 15 s a que la tarjeta quede en la red del router
        if (AdaptadoresPc.enRedDe(ipRouter)) return@withContext mia
        delay(1000)
    }
    mia
}
