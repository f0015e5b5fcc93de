package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import kotlin.math.max

/**
 * QoS por aplicación: marca los paquetes con reglas de mangle según su tipo y los reparte
 * en colas con distinta prioridad (alta, normal, baja) para la bajada y la subida.
 */
object Prioridad {
    const val TAG = "PinZona: prioridad"
    const val FASTTRACK = "pz-prioridad-fasttrack"

    enum class Nivel(val marca: String, val prioridad: Int) {
        ALTA("alta", 1), NORMAL("normal", 5), BAJA("baja", 8)
    }

    // Rangos de puertos UDP de llamadas y juegos.
    val UDP_RAPIDO = listOf(
        "3478-3481,5060-5062,19302-19309,8801-8810",
        "10000-10030,10491,17000-17010,27000-27050",
        "49152-49160,50000-50010",
    )

    // Dominios de actualizaciones y descargas de juegos: van con prioridad baja.
    val DESCARGAS = listOf(
        "windowsupdate.com", "download.windowsupdate.com", "dl.delivery.mp.microsoft.com",
        "tlu.dl.delivery.mp.microsoft.com", "assets1.xboxlive.com", "assets2.xboxlive.com",
        "gst.prod.dl.playstation.net", "gs2.ww.prod.dl.playstation.net", "steamcontent.com",
        "epicgames-download1.akamaized.net", "download.epicgames.com", "updates.cdn-apple.com",
        "swcdn.apple.com", "play.googleapis.com",
    )

    /** Ya hay prioridad aplicada: hay alguna de sus colas. */
    fun hay(api: RouterOsApi): Boolean =
        api.comando("/queue/tree/print").any { it["comment"].orEmpty().startsWith(TAG) }

    /**
     * Aplica todo: apaga el FastTrack, crea las listas de direcciones, las reglas de marcado
     * y las colas de cada nivel colgadas de "global".
     */
    fun poner(api: RouterOsApi, bajada: Int, subida: Int) {
        // Sin la lista WAN no hay marcado posible.
        if (!api.comando("/interface/list/print").any { it["name"] == "WAN" })
            throw RouterOsError("Este router no tiene la lista WAN (el puerto de internet). Configúralo con PinZona primero.")
        // Zero or negative bandwidth would give queues with no usable ceiling.
        if (bajada <= 0 || subida <= 0)
            throw RouterOsError("Escribe cuánto internet tienes (bajada y subida).")

        // This restores any FastTrack disabled by an earlier run and deletes old tagged items, so
        // repeated calls do not stack duplicates. It runs after the input checks, so bad input
        // changes nothing.
        quitar(api) // reaplicar siempre desde cero

        // FastTrack: se recuerdan los que estaban prendidos para poder devolverlo.
        val desactivadas = api.comando("/ip/firewall/filter/print")
            .filter {
                // Dynamic rules are skipped. Only static, enabled FastTrack rules are turned off
                // and recorded.
                it["action"] == "fasttrack-connection"
                    && it["disabled"] != "true"
                    && it["dynamic"] != "true"
            }
            .mapNotNull { it[".id"] }
        desactivadas.forEach { api.comando("/ip/firewall/filter/disable", mapOf(".id" to it)) }
        // The disabled ids are stored comma-joined in the script source. That script is how quitar
        // knows what to turn back on, even from a later session.
        api.agregar("/system/script/add", mapOf(
            "name" to FASTTRACK, "source" to desactivadas.joinToString(","), "comment" to "$TAG (FastTrack apagado)",
        ))

        // Las listas que disparan las reglas de marcado.
        val m = "/ip/firewall/mangle/add"
        getBancosLista().forEach {
            api.agregar("/ip/firewall/address-list/add", mapOf(
                "list" to "pz-prio-alta", "address" to it, "comment" to TAG,
            ))
        }
        DESCARGAS.forEach {
            api.agregar("/ip/firewall/address-list/add", mapOf(
                "list" to "pz-prio-baja", "address" to it, "comment" to TAG,
            ))
        }

        // With in-interface WAN, traffic coming from the internet is marked as download. With
        // out-interface WAN, traffic going to it is marked as upload.
        val direcciones = listOf("baj" to "in-interface-list", "sub" to "out-interface-list")
        for ((dir, lado) in direcciones) {
            // La lista de contraparte varía según el sentido: para la subida contamos las IP
            // destino; para la bajada, las de origen.
            val listaContraparte = if (dir == "baj") "src-address-list" else "dst-address-list"

            // Order matters: every rule uses passthrough, so a later match overwrites the packet
            // mark. NORMAL comes first as the default, BAJA next, and ALTA last, so ALTA wins when
            // several rules match.
            ponerRegla(api, m, lado, dir, emptyMap(), Nivel.NORMAL, "normal")
            ponerRegla(api, m, lado, dir, mapOf(
                "protocol" to "tcp", "connection-bytes" to "8000000-0",
            ), Nivel.BAJA, "descargas grandes")
            ponerRegla(api, m, lado, dir, mapOf(listaContraparte to "pz-prio-baja"), Nivel.BAJA, "actualizaciones")
            UDP_RAPIDO.forEach { puertos ->
                ponerRegla(api, m, lado, dir, mapOf("protocol" to "udp", "port" to puertos), Nivel.ALTA, "llamadas y juegos")
            }
            ponerRegla(api, m, lado, dir, mapOf("protocol" to "udp", "port" to "53"), Nivel.ALTA, "DNS")
            ponerRegla(api, m, lado, dir, mapOf("protocol" to "tcp", "port" to "53"), Nivel.ALTA, "DNS")
            ponerRegla(api, m, lado, dir, mapOf("protocol" to "icmp"), Nivel.ALTA, "ping")
            ponerRegla(api, m, lado, dir, mapOf(listaContraparte to "pz-prio-alta"), Nivel.ALTA, "bancos")
            // Paquetes TCP pequeños de conexiones que han movido poco.
            ponerRegla(api, m, lado, dir, mapOf(
                "protocol" to "tcp", "packet-size" to "0-120", "connection-bytes" to "0-500000",
            ), Nivel.ALTA, "chat y juegos")
        }

        // Colas: un padre por sentido colgado de "global", con techo al 90% del contratado,
        // y una hija por nivel.
        for ((dir, total) in listOf("baj" to bajada, "sub" to subida)) {
            // Integer math. 100 gives "90M", 5 gives "4M", and 1 gives "0M".
            api.agregar("/queue/tree/add", mapOf(
                "name" to "pz-prio-$dir", "parent" to "global",
                "max-limit" to "${total * 9 / 10}M",
                "comment" to TAG,
            ))
            // One child per level, each matching the packet mark that ponerRegla writes for that
            // level and direction.
            Nivel.entries.forEach { n ->
                api.agregar("/queue/tree/add", mapOf(
                    "name" to "pz-prio-${n.marca}-$dir", "parent" to "pz-prio-$dir",
                    "packet-mark" to "pz-${n.marca}-$dir",
                    "priority" to n.prioridad.toString(), "queue" to "default",
                    "max-limit" to "${total * 9 / 10}M",
                    "comment" to TAG,
                ) + if (n == Nivel.BAJA) mapOf("limit-at" to "${max(1, total / 10)}M") else emptyMap())
            }
        }
    }

    /** Si cambiaron los MB del contrato, reescribe los techos de cada cola. */
    fun ajustar(api: RouterOsApi, bajada: Int, subida: Int) {
        for (q in api.comando("/queue/tree/print")
            .filter { it["comment"].orEmpty().startsWith(TAG) }) {
            // Parent "pz-prio-baj" and children such as "pz-prio-alta-baj" end in "-baj". Any
            // other tagged queue gets the upload figure.
            val total = if (q["name"].orEmpty().endsWith("-baj")) bajada else subida
            api.comando("/queue/tree/set", mapOf(
                ".id" to q[".id"]!!, "max-limit" to "${total * 9 / 10}M",
            ) + if (q["name"].orEmpty().contains("-baja-")) mapOf("limit-at" to "${max(1, total / 10)}M") else emptyMap())
        }
    }

    fun quitar(api: RouterOsApi) {
        // The TAG prefix also matches comments with extra text, such as the per-rule notes.
        fun mias(item: Map<String, String>) = item["comment"].orEmpty().startsWith(TAG)

        // FastTrack: se vuelve a prender lo apagado, salvo que el balanceo esté repartiendo.
        // El script se borra siempre.
        for (script in api.comando("/system/script/print").filter { it["name"] == FASTTRACK }) {
            val balanceando = api.comando("/ip/firewall/mangle/print").any {
                it["comment"].orEmpty().startsWith("PinZona: balanceo") && it["comment"].orEmpty().endsWith(" reparto")
            }
            // While balance "reparto" rules exist, FastTrack stays off. The script is still
            // removed, so those ids are not re-enabled later.
            if (!balanceando) {
                script["source"].orEmpty().split(',').filter { it.isNotBlank() }.forEach {
                    // A rule that has since disappeared makes enable fail. Any failure is ignored
                    // so the rest are still restored.
                    runCatching { api.comando("/ip/firewall/filter/enable", mapOf(".id" to it)) }
                }
            }
            api.comando("/system/script/remove", mapOf(".id" to script[".id"]!!))
        }

        // Hijas antes que padres.
        api.comando("/queue/tree/print").filter(::mias)
            .sortedByDescending { (it["parent"] != "global").compareTo(false) }
            .forEach { runCatching { api.comando("/queue/tree/remove", mapOf(".id" to it[".id"]!!)) } }
        api.comando("/ip/firewall/mangle/print").filter(::mias)
            .forEach { api.comando("/ip/firewall/mangle/remove", mapOf(".id" to it[".id"]!!)) }
        // Las entradas dinámicas no se quitan.
        api.comando("/ip/firewall/address-list/print").filter { mias(it) && it["dynamic"] != "true" }
            .forEach { api.comando("/ip/firewall/address-list/remove", mapOf(".id" to it[".id"]!!)) }
    }

    /** Bytes contados por las colas de cada nivel. */
    fun uso(api: RouterOsApi): Map<Nivel, Long> {
        val colas = api.comando("/queue/tree/print")
            .filter { it["comment"].orEmpty().startsWith(TAG) && it["parent"] != "global" }
        // Subida y bajada del mismo nivel se suman juntas.
        return colas.groupBy { q ->
            Nivel.entries.first { q["name"].orEmpty().contains("-${it.marca}-") }
        }.mapValues { (_, grupo) -> grupo.sumOf { it["bytes"]?.toLongOrNull() ?: 0L } }
    }

    /** Los bancos del balanceo más los dominios de WhatsApp. */
    fun getBancosLista(): List<String> = Balanceo.BANCOS + listOf(
        "whatsapp.net", "whatsapp.com", "g.whatsapp.net",
    )

    private fun ponerRegla(
        api: RouterOsApi, m: String, lado: String, dir: String,
        extra: Map<String, String>, nivel: Nivel, nota: String,
    ) = api.agregar(m, mapOf(
        "chain" to "forward", lado to "WAN", "action" to "mark-packet",
        "new-packet-mark" to "pz-${nivel.marca}-$dir", "passthrough" to "yes",
        "comment" to "$TAG $nota",
    ) + extra)
}
