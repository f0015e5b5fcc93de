package app.solvedor.pinzona.instalador

import app.solvedor.pinzona.mikrotik.Portal
import app.solvedor.pinzona.mikrotik.PortalConfig
import app.solvedor.pinzona.mikrotik.ResultadoPortal
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.Seguridad

/** Envío por API del instalador: pasar el portal, subir y arrancar el guion que hace el
 *  resto, rematar el blindaje por la API y, ya arriba el equipo, leer el log para dar
 *  el resultado. */
object Envio {

    /** Paso del portal. Sin v7 se asegura que haya servidores DNS; el Portal se encarga
     *  del resto. Devuelve el resultado y el nombre del directorio del hotspot. */
    @Suppress("UNUSED_EXPRESSION")
    fun portal(api: RouterOsApi, e: Equipo, cfg: PortalConfig): Pair<Result<ResultadoPortal>, String> {
        // DNS is only filled in when "servers" is empty or blank, so an existing setting is kept.
        // Any error here is ignored and the portal step still runs.
        if (!e.v7) runCatching {
            val dns = api.comando("/ip/dns/print").firstOrNull().orEmpty()
            if (dns["servers"].isNullOrBlank()) {
                api.comando("/ip/dns/set", mapOf("servers" to "8.8.8.8,8.8.4.4"))
            }
        }
        val r = runCatching { Portal(api).copiar(cfg) }
        val ok = r.getOrNull()?.ok ?: false
        val prefijo = if (e.enFlash) "flash/" else ""
        // Example: on flash with a successful copy the directory is "flash/pinzona-portal". On
        // failure it is "flash/hotspot".
        return r to (prefijo + if (ok) "pinzona-portal" else "hotspot")
    }

    /** Sube el guion arrancable, quitando antes los restos de una subida anterior. El
     *  scheduler se apaga a sí mismo, así que el guion corre una sola vez. */
    fun subir(api: RouterOsApi, guion: String) {
        // Earlier scheduler entries and scripts with the same names are removed first, so the add
        // calls below don't collide with them. Cleanup errors are swallowed, so a missing item
        // doesn't stop the upload.
        runCatching { api.comando("/system/scheduler/print", emptyMap(), listOf("name=pz-arranque"))
            .forEach { api.comando("/system/scheduler/remove", mapOf(".id" to (it[".id"] ?: ""))) } }
        runCatching { api.comando("/system/script/print", emptyMap(), listOf("name=pz-instalar"))
            .forEach { api.comando("/system/script/remove", mapOf(".id" to (it[".id"] ?: ""))) } }
        api.agregar("/system/script/add", mapOf(
            "name" to "pz-instalar", "source" to guion, "comment" to "PinZona Instalador (se borra solo)"))
        api.agregar("/system/scheduler/add", mapOf(
            "name" to "pz-arranque", "interval" to "3s",
            "on-event" to "/system scheduler disable [find name=\"pz-arranque\"]\r\n" +
                "/system script run pz-instalar",
            "comment" to "PinZona Instalador"))
    }

    /** Remata por la API los hallazgos de Seguridad "btest", "socks" y "viejos". Los que
     *  ya estén en verde se dejan quietos. */
    fun rematarBlindaje(api: RouterOsApi) {
        // If the review fails, the list is empty and nothing is fixed. Each fix is wrapped
        // separately, so one failing fix doesn't block the rest.
        val hallazgos = runCatching { Seguridad(api).revisar() }.getOrDefault(emptyList())
        val por = hallazgos.filter {
            it.id in setOf("btest", "socks", "viejos") && it.nivel != Seguridad.Nivel.VERDE
        }
        por.forEach { h ->
            runCatching { Seguridad(api).arreglar(h.id) }
        }
    }

    /** El resultado salió en el log del router: el tramo desde el último inicio. */
    fun resultado(api: RouterOsApi): Pair<Boolean, List<String>> {
        val log = runCatching {
            api.comando("/log/print").mapNotNull { it["message"] }
                .filter { it.startsWith("pz: ") }
        }.getOrDefault(emptyList())
        val i = log.indexOfLast { it == "pz: inicio" }
        // Starting at the last "pz: inicio" keeps only the latest run. Earlier runs' "listo" or
        // "fallo" lines are left out. With no "inicio", the whole filtered log is used.
        val tramo = log.drop(if (i < 0) 0 else i)
        val listo = tramo.any { it == "pz: listo" }
        // Repeated failures are reported only once.
        val fallos = tramo.filter { it.startsWith("pz: fallo") }
            .map { it.removePrefix("pz: fallo ") }.distinct()
        return listo to fallos
    }
}
