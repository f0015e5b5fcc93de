package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi

/**
 * Expansoras de WiFi: guía por marca para dejarlas como punto de acceso,
 * marca en el comentario del puerto del MikroTik donde van conectadas y
 * medición de los equipos que se ven por ese puerto (bridge host + hotspot
 * host) para saber si quedó en modo AP o en modo router.
 */
object Expansora {

    /** Prefijo del comentario con el que se marca el puerto de la expansora. */
    const val MARCA = "PinZona: expansora"

    /**
     * "Otra" has no case of its own in guia and gets the generic steps.
     */
    val MARCAS = listOf("TP-Link", "Grandstream", "Ubiquiti", "Otra")

    /** Guía por marca. Siempre cierra con la advertencia del modo router y
     *  el consejo del mismo nombre de WiFi. */
    fun guia(marca: String): List<String> {
        val cuerpo = when (marca) {
            "TP-Link" -> listOf(
                "Entra a la expansora (Omada o la página del equipo) y busca «Modo de operación».",
                "Escoge «Punto de acceso» (Access Point). En los Omada ya vienen como AP: solo revisa que el DHCP esté apagado.",
                "Apaga el DHCP de la expansora. La IP la da el MikroTik.",
                "Conecta el cable del MikroTik al puerto LAN o PoE de la expansora, nunca al puerto WAN.",
            )
            "Grandstream" -> listOf(
                "Los GWN son puntos de acceso: no tienen modo router, solo hay que adoptarlos o entrar a su página.",
                "Revisa que tomen IP por DHCP (del MikroTik) y que no tengan VLAN puesta.",
                "Conecta el cable del MikroTik al puerto PoE/LAN del inyector.",
            )
            "Ubiquiti" -> listOf(
                "UniFi: ya son puntos de acceso; adóptalos y deja la red sin VLAN.",
                "AirMax/LiteBeam (enlaces): en «Red» escoge «Modo puente» (Bridge), no «Router» ni «SOHO Router».",
                "Apaga el DHCP del equipo. La IP la da el MikroTik.",
            )
            else -> listOf(
                "Busca «Modo de operación» y escoge «Punto de acceso», «AP» o «Puente» (Bridge).",
                "Apaga el DHCP de la expansora: la IP la da el MikroTik.",
                "Conecta el cable del MikroTik a un puerto LAN de la expansora, nunca al WAN/Internet.",
            )
        }
        // The two closing notes are appended for every brand, including unknown ones.
        return cuerpo + listOf(
            "Si la dejas en modo router, todos sus clientes salen como UN solo equipo: el portal no les sale bien y una sola ficha la usan todos.",
            "Consejo: ponle a la expansora el MISMO nombre de WiFi que el router (y abierto), así el cliente camina sin volver a conectarse.",
        )
    }

    /** Último puerto ethernet que no sea el de internet ni el libre. */
    fun puertoSugerido(
        puertos: List<String>,
        internet: String,
        libre: String?,
    ): String? = puertos
        .filter { it.startsWith("ether") && it != internet && it != libre }
        .lastOrNull()

    /** Marca el comentario del puerto elegido y limpia el de cualquier otro
     *  puerto que ya tuviera la marca. */
    fun marcar(api: RouterOsApi, puerto: String, marca: String) {
        // This must match MARCA and the prefix used by quitar and revisar, or marked ports stop
        // being found or cleared.
        val prefijo = "PinZona: expansora"
        api.comando("/interface/ethernet/print").forEach { p ->
            val cmt = p["comment"].orEmpty()
            when {
                // The chosen port is checked first, so if it already has the mark its comment is
                // rewritten with the new brand rather than cleared.
                p["name"] == puerto ->
                    api.comando(
                        "/interface/ethernet/set",
                        mapOf(".id" to p[".id"]!!, "comment" to "$prefijo ($marca)"),
                    )
                // Clearing every other marked port leaves at most one port carrying the mark after
                // this call.
                cmt.startsWith(prefijo) ->
                    api.comando(
                        "/interface/ethernet/set",
                        mapOf(".id" to p[".id"]!!, "comment" to ""),
                    )
            }
        }
    }

    /** Quita la marca de todos los puertos marcados; no toca nada más. */
    fun quitar(api: RouterOsApi) {
        api.comando("/interface/ethernet/print")
            .filter { it["comment"].orEmpty().startsWith("PinZona: expansora") }
            .forEach {
                // The !! throws if a row comes back without an .id, which stops the loop partway.
                api.comando(
                    "/interface/ethernet/set",
                    mapOf(".id" to it[".id"]!!, "comment" to ""),
                )
            }
    }

    /** Tráfico a partir del cual un solo equipo cuenta como expansora en modo router. */
    private const val BYTES_MODO_ROUTER = 20_000_000L

    data class Puerto(
        val puerto: String,
        val marca: String,
        val equipos: Int,
        val trafico: Long,
        val estado: Estado,
        val texto: String,
    )

    enum class Estado { NADA, SOLO_ELLA, BIEN, MODO_ROUTER }

    /**
     * Por cada puerto marcado: cuántos equipos (MAC distintas, no locales)
     * se ven en el bridge por ese puerto y la suma de bytes de sus sesiones
     * hotspot. Vacío si no hay puertos marcados; si alguna consulta falla,
     * se toma como lista vacía.
     */
    fun revisar(api: RouterOsApi): List<Puerto> {
        val marcados = api.comando("/interface/ethernet/print")
            .filter { it["comment"].orEmpty().startsWith("PinZona: expansora") }
        if (marcados.isEmpty()) return emptyList()
        // If the bridge query fails, every marked port sees zero devices and is reported as NADA.
        val hosts = runCatching { api.comando("/interface/bridge/host/print") }
            .getOrElse { emptyList() }
            .filter { it["local"] != "true" }
        val sesiones = runCatching { api.comando("/ip/hotspot/host/print") }
            .getOrElse { emptyList() }
            .associateBy { it["mac-address"].orEmpty().uppercase() }
        return marcados.map { p ->
            val puerto = p["name"].orEmpty()
            // The brand is read from the parentheses that marcar writes, so "PinZona: expansora
            // (TP-Link)" gives "TP-Link". With no parentheses this yields an empty string.
            val raw = p["comment"].orEmpty()
                .substringAfter("(", "").substringBefore(")")
            // An empty brand falls back to "Otra", which is also what guia uses in its else
            // branch.
            val marca = raw.ifBlank { "Otra" }
            val macs = hosts.filter { it["on-interface"] == puerto }
                .mapNotNull { it["mac-address"]?.uppercase() }
                .distinct()
            // A MAC with no hotspot session, or with unreadable byte counts, adds 0.
            val trafico = macs.sumOf { mac ->
                sesiones[mac]?.let { h ->
                    (h["bytes-in"]?.toLongOrNull() ?: 0L) +
                        (h["bytes-out"]?.toLongOrNull() ?: 0L)
                } ?: 0L
            }
            val (estado, texto) = estado(macs.size, trafico)
            Puerto(puerto, marca, macs.size, trafico, estado, texto)
        }
    }

    /**
     * Two or more devices always count as BIEN, whatever their traffic.
     */
    fun estado(equipos: Int, trafico: Long): Pair<Estado, String> = when {
        equipos == 0 -> Estado.NADA to
            "No se ve nada conectado en ese puerto. Revisa el cable y que la expansora esté prendida."
        // This check must come before SOLO_ELLA. It is strictly greater than the threshold, so one
        // device with 25,000,000 bytes is MODO_ROUTER, while one with exactly 20,000,000 bytes is
        // SOLO_ELLA.
        equipos == 1 && trafico > BYTES_MODO_ROUTER -> Estado.MODO_ROUTER to
            "Por este puerto se ve UN solo equipo con mucho tráfico: la expansora está en modo router. " +
                "Pásala a modo AP o puente, si no todos sus clientes salen como uno y una ficha la usan todos."
        equipos == 1 -> Estado.SOLO_ELLA to
            "Solo se ve la expansora (todavía sin clientes). Cuando se conecten teléfonos, revisa otra vez."
        else -> Estado.BIEN to
            "Bien: se ven $equipos equipos por la expansora, cada uno con su ficha (está en modo AP)."
    }
}
