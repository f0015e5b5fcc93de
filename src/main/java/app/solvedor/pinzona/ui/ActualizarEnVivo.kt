/*
 * Polls the router once and writes CPU and memory load as 0–1 fractions, a memory label, the
 * temperature and WAN Mbit/s samples into Compose state.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.Seguridad

internal suspend fun actualizarEnVivo(
    wan: MutableState<String?>,
    api: RouterOsApi,
    cpu: MutableState<Float>,
    mem: MutableState<Float>,
    memTexto: MutableState<String>,
    temp: MutableState<String?>,
    baja: MutableState<List<Float>>,
    sube: MutableState<List<Float>>,
) {
    // The WAN interface is resolved only once and kept in wan; if the lookup fails or finds
    // nothing, ether1 is used.
    if (wan.value == null) {
        wan.value = runCatching { Seguridad(api).wan().firstOrNull() }.getOrNull() ?: "ether1"
    }
    val r = api.comando("/system/resource/print").first()
    cpu.value = (r["cpu-load"]?.toFloatOrNull() ?: 0f) / 100f
    val total = r["total-memory"]?.toLongOrNull() ?: 1L
    val libre = r["free-memory"]?.toLongOrNull() ?: 0L
    // A missing total becomes 1, which avoids division by zero; 256 MiB total with 64 MiB free
    // gives 0.75.
    mem.value = 1f - libre.toFloat() / total
    memTexto.value = "${(total - libre) / (1024 * 1024)} de ${total / (1024 * 1024)} MB"
    // Any failure here leaves the temperature null.
    temp.value = runCatching {
        api.comando("/system/health/print").firstOrNull { it["name"] == "temperature" || it["temperature"] != null }
            ?.let { it["value"] ?: it["temperature"] }
    }.getOrNull()
    val m = api.comando(
        "/interface/monitor-traffic",
        mapOf("interface" to wan.value!!, "once" to ""),
    ).firstOrNull()
    val bBajada = m?.get("rx-bits-per-second")?.toFloatOrNull() ?: 0f
    // Bits per second become Mbit/s, and only the newest 40 samples are kept.
    baja.value = (baja.value + bBajada / 1_000_000f).takeLast(40)
    val bSubida = m?.get("tx-bits-per-second")?.toFloatOrNull() ?: 0f
    sube.value = (sube.value + bSubida / 1_000_000f).takeLast(40)
}
