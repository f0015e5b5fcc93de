package app.solvedor.pinzona.mikrotik

import java.util.TimeZone

/**
 * Zona horaria del router por IANA (case-sensitive).
 */
object ZonaHoraria {
    /**
     * "id" must be the exact IANA name, because it is sent to the router unchanged.
     */
    data class Zona(val id: String, val nombre: String)

    val LISTA = listOf(
        Zona("America/Caracas", "Venezuela"),
        Zona("America/Bogota", "Colombia"),
        Zona("America/Mexico_City", "México (centro: CDMX, Guadalajara, Monterrey)"),
        Zona("America/Cancun", "México (Quintana Roo: Cancún)"),
        Zona("America/Mazatlan", "México (Pacífico: Sinaloa, Nayarit, BCS)"),
        Zona("America/Hermosillo", "México (Sonora)"),
        Zona("America/Tijuana", "México (Baja California: Tijuana)"),
        Zona("America/Lima", "Perú"),
        Zona("America/Guayaquil", "Ecuador"),
        Zona("America/Panama", "Panamá"),
        Zona("America/Santo_Domingo", "República Dominicana"),
        Zona("America/La_Paz", "Bolivia"),
        Zona("America/Santiago", "Chile"),
        Zona("America/Argentina/Buenos_Aires", "Argentina"),
        Zona("America/Asuncion", "Paraguay"),
        Zona("America/Montevideo", "Uruguay"),
        Zona("America/Sao_Paulo", "Brasil (Brasilia, São Paulo)"),
        Zona("America/Guatemala", "Guatemala"),
        Zona("America/El_Salvador", "El Salvador"),
        Zona("America/Tegucigalpa", "Honduras"),
        Zona("America/Managua", "Nicaragua"),
        Zona("America/Costa_Rica", "Costa Rica"),
        Zona("America/Havana", "Cuba"),
        Zona("America/Puerto_Rico", "Puerto Rico"),
        Zona("America/New_York", "Estados Unidos (Este: Miami, Nueva York)"),
        Zona("America/Chicago", "Estados Unidos (Centro: Houston)"),
        Zona("America/Los_Angeles", "Estados Unidos (Pacífico)"),
        Zona("Europe/Madrid", "España"),
    )

    /** Las primeras zonas de la lista, que se muestran arriba. */
    val PRINCIPALES = LISTA.take(3)

    /**
     * An unknown id is shown as-is, and null becomes "".
     */
    fun nombre(id: String?): String = LISTA.firstOrNull { it.id == id }?.nombre ?: (id ?: "")

    /**
     * Zona sugerida para este router, según la zona horaria del EQUIPO que
     * administra, sin proveedor externo.
     */
    fun sugerida(delEquipo: String? = runCatching { TimeZone.getDefault().id }.getOrNull()): String {
        // A null or failed default time zone becomes "", which matches no entry or pattern and
        // falls through to "America/Caracas".
        val hint = delEquipo?.trim().orEmpty()
        // 1–2) zonas propias y canónicas que existen en nuestra lista
        val equivalencias = mapOf(
            "America/Montreal" to "America/New_York",
            "US/Eastern" to "America/New_York",
            "Mexico/General" to "America/Mexico_City",
            "America/Monterrey" to "America/Mexico_City",
            "America/Merida" to "America/Mexico_City",
            "America/Matamoros" to "America/Mexico_City",
            "America/Bahia_Banderas" to "America/Mexico_City",
            "America/Chihuahua" to "America/Mexico_City",
            "America/Ensenada" to "America/Tijuana",
            "America/Buenos_Aires" to "America/Argentina/Buenos_Aires",
        )
        // An alias maps to its canonical id first, so "US/Eastern" returns "America/New_York" even
        // though it would fail the regex.
        val mapeada = equivalencias[hint] ?: hint
        if (LISTA.any { it.id == mapeada }) return mapeada
        // 3) válida para el router (IANA, sin Etc/)
        if (mapeada.matches(Regex("^(America|Europe|Atlantic|Pacific)/[A-Za-z_/]+$"))) return mapeada
        // 4) último recurso
        return "America/Caracas"
    }

    /** Orden de presentación: principales arriba, luego la sugerida si no está en la lista, y el resto. */
    fun opciones(sugerida: String = sugerida()): List<Zona> {
        // When the suggested zone is not in the list it goes in as position 3, after PRINCIPALES,
        // using its id as the display name.
        return if (LISTA.any { it.id == sugerida }) LISTA else PRINCIPALES + Zona(sugerida, sugerida) + LISTA.drop(3)
    }

    /** Servidores NTP acordes a la región de la zona. */
    fun ntp(id: String): List<String> = when {
        id.startsWith("Europe/") -> listOf("0.europe.pool.ntp.org", "1.europe.pool.ntp.org")
        id in setOf(
            "America/Mexico_City", "America/Cancun", "America/Mazatlan",
            "America/Hermosillo", "America/Tijuana", "America/Guatemala",
            "America/El_Salvador", "America/Tegucigalpa", "America/Managua",
            "America/Costa_Rica", "America/Havana", "America/Puerto_Rico",
            "America/New_York", "America/Chicago", "America/Los_Angeles",
            "America/Santo_Domingo", "America/Panama",
        ) -> listOf("0.north-america.pool.ntp.org", "1.north-america.pool.ntp.org", "pool.ntp.org")
        // Any listed zone not matched above (South America, Caribbean leftovers) falls here;
        // Europe was handled first by prefix.
        id in LISTA.map { it.id } -> listOf("0.south-america.pool.ntp.org", "1.south-america.pool.ntp.org", "pool.ntp.org")
        else -> listOf("0.north-america.pool.ntp.org", "1.north-america.pool.ntp.org", "pool.ntp.org")
    }

    /**
     * Comandos de consola para fijar la zona. El nombre IANA va tal cual
     * (case-sensitive); el autodetect se deja en "no" para que gane el manual.
     */
    fun comandos(id: String, v7: Boolean): List<String> = listOf(
        "/system clock set time-zone-autodetect=no time-zone-name=$id",
        // v7 usa "servers"; v6 usa "server-dns-names".
        if (v7) "/system ntp client set enabled=yes servers=${ntp(id).joinToString(",")}"
        else "/system ntp client set enabled=yes server-dns-names=${ntp(id).joinToString(",")}",
    )

    /** Zona actual; "manual" (sin zona IANA) se trata como sin zona. */
    fun leer(api: RouterOsApi): String = runCatching {
        // Any API failure or missing field gives "", the same result as "manual".
        api.comando("/system/clock/print").firstOrNull()?.get("time-zone-name").orEmpty()
            .let { if (it == "manual") "" else it }
    }.getOrDefault("")

    /**
     * Fija la zona de forma idempotente: siempre pone la zona y el autodetect;
     * agrega el servidor NTP regional SOLO si el cliente no tiene ninguno.
     * Devuelve null si fue bien, o un motivo si falló.
     */
    fun poner(api: RouterOsApi, id: String): String? = try {
        // The zone is set before the NTP read, so if the NTP step throws, the zone has already
        // changed on the router.
        api.comando("/system/clock/set", mapOf("time-zone-autodetect" to "no", "time-zone-name" to id))
        val c = api.comando("/system/ntp/client/print").firstOrNull().orEmpty()
        // A client with neither key is treated as v7; v6 is chosen only when "server-dns-names" is
        // present and "servers" is absent.
        val v7 = c.containsKey("servers") || !c.containsKey("server-dns-names")
        val campo = if (v7) "servers" else "server-dns-names"
        val ya = c[campo].orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() && it != "0.0.0.0" }
        val datos = mutableMapOf("enabled" to "yes")
        // Existing servers are never overwritten; "enabled=yes" is sent on every call, which keeps
        // the call idempotent.
        if (ya.isEmpty()) datos[campo] = ntp(id).joinToString(",")
        api.comando("/system/ntp/client/set", datos)
        null
    } catch (e: Throwable) { e.message ?: "error" }
}
