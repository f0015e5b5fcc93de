/*
 * Picks a PerfilModelo for a device board name by testing the name against an ordered table of
 * case-insensitive regexes. It returns the profile of the first pattern found anywhere in the
 * name. The table is private and fixed, so de is the only way in. A name that matches no pattern
 * yields null, which leaves the caller with no model-specific warnings, internet port or
 * antenna-only flag.
 */
package app.solvedor.pinzona.instalador

object Perfiles {

    /**
     * Order decides the result when several patterns hit one name. "SXT LTE 6" matches the LTE
     * entry before "^SXT" is reached, so it gets the LTE warning and soloAntena stays false; "LHG
     * LTE" likewise lands on the LTE entry. Patterns without "^" match mid-name, so "RB750Gr3"
     * gets the hEX profile. The optional "\\^?" lets both "hAP ac^2" and "hAP ac2" reach the ac²
     * entry.
     */
    private val lista: List<Pair<Regex, PerfilModelo>> = listOf(
        Regex("hAP ax lite", RegexOption.IGNORE_CASE) to PerfilModelo(
            "hAP ax lite",
            listOf(
                "hAP ax lite: solo tiene WiFi de 2,4 GHz (no saca red de 5 GHz).",
                "Viene con RouterOS 7: si sale «modo Home», hay que pasarlo a modo avanzado (desenchufar y enchufar).",
                "Usa su cargador o uno bueno de 5V 2A: con uno flojo el WiFi puede no levantar.",
            ),
        ),
        Regex("hAP ax\\^?2|hAP ax2", RegexOption.IGNORE_CASE) to PerfilModelo(
            "hAP ax²",
            listOf(
                "hAP ax²: WiFi 6 de 2,4 y 5 GHz. Aguanta bien un hotspot mediano.",
                "Viene con RouterOS 7: si sale «modo Home», hay que pasarlo a modo avanzado.",
            ),
        ),
        Regex("hAP ax\\^?3|hAP ax3", RegexOption.IGNORE_CASE) to PerfilModelo(
            "hAP ax³",
            listOf(
                "hAP ax³: el puerto 1 es de 2,5 Gb, ideal para el internet. WiFi 6 de 2,4 y 5 GHz.",
                "Viene con RouterOS 7: si sale «modo Home», hay que pasarlo a modo avanzado.",
            ),
            puertoInternet = "ether1",
        ),
        Regex("hAP ac\\^?2|hAP ac2", RegexOption.IGNORE_CASE) to PerfilModelo(
            "hAP ac²",
            listOf("hAP ac²: WiFi de 2,4 y 5 GHz con el sistema de WiFi viejo (wireless). Funciona bien con RouterOS 6.49 o 7."),
        ),
        Regex("hAP ac\\^?3|hAP ac3", RegexOption.IGNORE_CASE) to PerfilModelo(
            "hAP ac³",
            listOf("hAP ac³: WiFi de 2,4 y 5 GHz con antenas de buen alcance. Bueno para locales grandes."),
        ),
        Regex("hAP ac lite", RegexOption.IGNORE_CASE) to PerfilModelo(
            "hAP ac lite",
            listOf("hAP ac lite: puertos de 100 Mb (no Gigabit) y poca memoria. Para pocos clientes (unos 20)."),
        ),
        Regex("hAP lite", RegexOption.IGNORE_CASE) to PerfilModelo(
            "hAP lite",
            listOf(
                "hAP lite: equipo muy básico (poca memoria, solo 2,4 GHz, puertos de 100 Mb). Para máximo 10-15 clientes.",
                "El portal se guarda en la memoria flash: si da error de espacio, borra archivos viejos del router.",
            ),
        ),
        Regex("^hEX|RB750|RB760", RegexOption.IGNORE_CASE) to PerfilModelo(
            "hEX",
            listOf("hEX: no tiene WiFi. Pon una antena o un AP (cAP, wAP, TP-Link en modo AP) en un puerto de clientes."),
        ),
        Regex("RB4011|RB5009|CCR", RegexOption.IGNORE_CASE) to PerfilModelo(
            "Router grande",
            listOf("Router potente, normalmente sin WiFi propio: conecta APs en los puertos de clientes."),
        ),
        Regex("Chateau|LtAP|LHG LTE|SXT LTE", RegexOption.IGNORE_CASE) to PerfilModelo(
            "Equipo LTE",
            listOf("Este equipo tiene módem 4G/5G: si el internet entra por el chip (lte1) y no por cable, este asistente todavía no lo configura así. Usa el internet por cable en el puerto 1."),
        ),
        Regex("^cAP|^wAP", RegexOption.IGNORE_CASE) to PerfilModelo(
            "AP de techo/pared",
            listOf("cAP/wAP es un punto de acceso: tiene 1 o 2 puertos. Sirve como hotspot pequeño, pero lo normal es usarlo como antena de otro router."),
            soloAntena = true,
        ),
        Regex("^SXT|^LHG|^LDF|^DynaDish|^Disc|^QRT|^mANTBox|^NetMetal", RegexOption.IGNORE_CASE) to PerfilModelo(
            "Antena de exterior",
            listOf("Esto es una antena de exterior (enlace o CPE), no un router de hotspot. Configura el hotspot en el router que está detrás."),
            soloAntena = true,
        ),
        Regex("^mAP", RegexOption.IGNORE_CASE) to PerfilModelo(
            "mAP",
            listOf("mAP: equipo de bolsillo, 1 o 2 puertos y poca potencia de WiFi. Para pocos clientes cerca."),
        ),
    )

    /**
     * Trims the name first so that surrounding spaces don't defeat the "^" anchors: " hEX S "
     * becomes "hEX S" and matches ^hEX. containsMatchIn searches inside the string rather than
     * requiring a full match, so extra suffixes after the model name are tolerated. An empty or
     * blank name matches no pattern and returns null.
     */
    fun de(boardName: String): PerfilModelo? =
        lista.firstOrNull { it.first.containsMatchIn(boardName.trim()) }?.second
}
