/*
 * Takes one live snapshot: hotspot active entries plus a single traffic sample from the WAN port,
 * which is resolved once and cached in puerto.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.Seguridad
import androidx.compose.runtime.MutableState

/** Lee en vivo: conectados (active) y la tasa de bajada/subida de la WAN. */
internal fun leerTrafico(puerto: MutableState<String?>, api: RouterOsApi):
        Pair<List<Map<String, String>>, Map<String, String>?> {
    if (puerto.value == null) {
        // Falls back to ether1 if the lookup throws or finds nothing.
        puerto.value = runCatching { Seguridad(api).wan().firstOrNull() }.getOrNull() ?: "ether1"
    }
    val act = api.comando("/ip/hotspot/active/print")
    val t = runCatching {
        // Errors here give a null sample rather than failing the whole read.
        api.comando("/interface/monitor-traffic", mapOf("interface" to puerto.value!!, "once" to ""))
            .firstOrNull()
    }.getOrNull()
    return act to t
}
