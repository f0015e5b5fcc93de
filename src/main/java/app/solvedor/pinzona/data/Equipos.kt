package app.solvedor.pinzona.data

import androidx.compose.runtime.mutableStateMapOf
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Equipos con paso libre.
 *
 * Dispositivos que pasan sin ficha: se les hace bypass por la MAC en el hotspot y,
 * si se pide, se les pone una cola de límite propia sobre su IP (que se deja fija
 * como lease estático).
 *
 * El nombre del equipo sale del lease del DHCP del Mikrotik (su comentario o, si no
 * tiene, el host-name), y se guarda además como comentario del lease y del ip-binding.
 */
object Equipos {

    /** MAC -> nombre legible del equipo. */
    val nombres = mutableStateMapOf<String, String>()

    /**
     * Keys are stored uppercase, so a MAC in any case finds its name; an unknown MAC gives "".
     */
    fun nombre(mac: String): String = nombres[mac.uppercase()] ?: ""

    /** Lee los leases del DHCP y arma: mac -> nombre. */
    fun leer(api: RouterOsApi) {
        val leases = runCatching { api.comando("/ip/dhcp-server/lease/print") }.getOrDefault(emptyList())
        val mapa = HashMap<String, String>()
        for (l in leases) {
            val mac = l["mac-address"].orEmpty().uppercase()
            // A comment written by this app carries the "PinZona: " prefix, which is stripped so
            // only the name is shown; an empty result falls back to host-name.
            val nombre = l["comment"].orEmpty().removePrefix("PinZona: ")
                .ifBlank { l["host-name"].orEmpty() }
                .trim()
            if (mac.isNotBlank() && nombre.isNotBlank()) mapa[mac] = nombre
        }
        // The map is cleared and refilled only after every lease has been read, so a failed or
        // partial read never empties the names that are showing.
        nombres.clear()
        nombres.putAll(mapa)
    }

    suspend fun refrescar() {
        // Without a saved configuration there is no router to reach, and the call does nothing;
        // connection errors are swallowed, leaving the current names in place.
        val cfg = Rt.cfg ?: return
        runCatching {
            withContext(Dispatchers.IO) { Rt.abrirApi(cfg).use { leer(it) } }
        }
    }

    /**
     * Saca un equipo del paso normal y lo deja con internet libre (o con límite).
     * Devuelve un texto que cuenta cómo quedó.
     */
    fun dejarLibre(
        api: RouterOsApi,
        mac: String,
        ip: String,
        nombre: String,
        bajadaMbps: Int,
        subidaMbps: Int,
    ): String {
        val m = mac.uppercase()
        val nota = "PinZona: libre" + if (nombre.isNotBlank()) " · $nombre" else ""

        // 1) bypass por la MAC, quitando antes los ip-binding que ya tuviera esa MAC
        api.comando("/ip/hotspot/ip-binding/print")
            .filter { it["mac-address"].equals(m, ignoreCase = true) }
            .forEach { api.comando("/ip/hotspot/ip-binding/remove", mapOf(".id" to it[".id"].orEmpty())) }
        api.agregar("/ip/hotspot/ip-binding/add", mapOf(
            "mac-address" to m,
            "type" to "bypassed",
            "comment" to nota,
        ))

        // 2) si ya tenía una cola nuestra, se quita
        quitarCola(api, m)

        var cuenta = "Listo: ${nombre.ifBlank { m }} tiene internet todo el tiempo, sin ficha"

        // 3) con límite: se fija la IP del equipo y se le pone una cola sobre ella
        if (bajadaMbps > 0 || subidaMbps > 0) {
            // If the lease cannot be found or fixed, the IP passed in is used instead; the
            // exception is raised only when both are blank, after the bypass is already in place,
            // so the device stays free without a limit.
            val ipFija = runCatching { fijarIp(api, m, nombre) }.getOrDefault("").ifBlank { ip }
            if (ipFija.isBlank()) {
                throw Exception("No encontré la IP de ese equipo para ponerle el límite. Quedó libre sin límite.")
            }
            // max-limit is written as upload/download, with 0 meaning no limit in that direction;
            // for example 10 Mbps down and 2 up gives "2M/10M".
            val up = if (subidaMbps > 0) "${subidaMbps}M" else "0"
            val down = if (bajadaMbps > 0) "${bajadaMbps}M" else "0"
            api.agregar("/queue/simple/add", mapOf(
                "name" to nombreCola(m),
                "target" to "$ipFija/32",
                "max-limit" to "$up/$down",
                "comment" to nota,
            ))
            // la cola se mueve arriba de todo, antes que la primera de la lista
            runCatching {
                // Simple queues are checked top to bottom and the first match wins, so a broader
                // queue above this one would take the device's traffic first; moving ours in front
                // of the first entry avoids that.
                val primera = api.comando("/queue/simple/print").firstOrNull()?.get(".id")
                val mia = api.comando("/queue/simple/print", emptyMap(), listOf("name=${nombreCola(m)}"))
                    .firstOrNull()?.get(".id")
                if (primera != null && mia != null && primera != mia) {
                    api.comando("/queue/simple/move", mapOf("numbers" to mia, "destination" to primera))
                }
            }
            cuenta += " y con límite de ${if (bajadaMbps > 0) "$bajadaMbps Mbps de bajada" else "bajada libre"} / " +
                if (subidaMbps > 0) "$subidaMbps Mbps de subida" else "subida libre"
        }

        // 4) si estaba conectado en el hotspot, se le quita la sesión activa
        runCatching {
            // Failing to drop the active session does not undo the bypass or the queue that were
            // already added.
            api.comando("/ip/hotspot/active/print")
                .filter { it["mac-address"].equals(m, ignoreCase = true) }
                .forEach { api.comando("/ip/hotspot/active/remove", mapOf(".id" to it[".id"].orEmpty())) }
        }

        if (nombre.isNotBlank()) nombres[m] = nombre
        return "$cuenta. Se quita en Herramientas → Equipos con paso libre."
    }

    /** Deja la IP del equipo fija (lease estático) y devuelve esa IP. */
    fun fijarIp(api: RouterOsApi, mac: String, nombre: String = ""): String {
        val lease = api.comando("/ip/dhcp-server/lease/print")
            .firstOrNull { it["mac-address"].equals(mac, ignoreCase = true) }
            ?: throw Exception("Ese equipo no sacó su IP del DHCP del router, así que no se le puede fijar.")
        // Only a dynamic lease is made static; a lease that is already static keeps its own id and
        // address.
        if (lease["dynamic"] == "true") {
            api.comando("/ip/dhcp-server/lease/make-static", mapOf("numbers" to lease[".id"].orEmpty()))
        }
        // si el lease no tiene comentario, se le pone el nombre
        if (nombre.isNotBlank() && lease["comment"].isNullOrBlank()) {
            runCatching {
                api.comando("/ip/dhcp-server/lease/set", mapOf(".id" to lease[".id"].orEmpty(), "comment" to nombre))
            }
        }
        return lease["address"].orEmpty()
    }

    fun quitarCola(api: RouterOsApi, mac: String) {
        api.comando("/queue/simple/print", emptyMap(), listOf("name=${nombreCola(mac)}"))
            .forEach { api.comando("/queue/simple/remove", mapOf(".id" to it[".id"].orEmpty())) }
    }

    /**
     * The queue name is derived from the MAC, so the same device always maps to one queue:
     * "aa:bb:cc:dd:ee:ff" gives "pz-libre-AABBCCDDEEFF". quitarCola depends on this to find it
     * again.
     */
    fun nombreCola(mac: String): String =
        "pz-libre-" + mac.uppercase().replace(":", "")
}
