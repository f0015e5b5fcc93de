package app.solvedor.pinzona.instalador

import app.solvedor.pinzona.mikrotik.RouterOsApi

/** Lee un MikroTik recién conectado y arma su ficha. */
object Detectar {

    fun leer(api: RouterOsApi, ip: String, usuario: String): Equipo {
        val avisos = mutableListOf<String>()
        val res = api.comando("/system/resource/print").firstOrNull().orEmpty()

        val version = res["version"].orEmpty()
        // An empty or unreadable version counts as v7; only a first digit of '7' or above is v7,
        // so "6.49" gives false.
        val v7 = version.trim().firstOrNull()?.let { it >= '7' } ?: true

        val identidad = api.comando("/system/identity/print").firstOrNull()?.get("name").orEmpty()

        // Puertos de cable, ordenados: ether, sfp, combo y el resto.
        val puertos = runCatching { api.comando("/interface/ethernet/print") }.getOrDefault(emptyList())
            .mapNotNull { it["name"] }
            .sortedWith(compareBy({ orden(it).first }, { orden(it).second }))
        if (puertos.isEmpty()) avisos += "No se encontraron puertos de cable."
        if (puertos.firstOrNull() != "ether1") {
            avisos += "El primer puerto no se llama ether1: revisa cuál es el de internet."
        }

        // Radios: la familia cambia según el RouterOS.
        var familia = TipoWifi.NINGUNO
        var radios: List<Radio> = emptyList()
        // Families are tried in this order and the first one that returns real radios wins; an
        // error or no radios moves on to the next.
        for (f in listOf(TipoWifi.WIFI, TipoWifi.WIFIWAVE2, TipoWifi.WIRELESS)) {
            val raw = runCatching { api.comando("${f.ruta}/print") }.getOrNull() ?: continue
            // Only master radios: virtual interfaces and those hanging from a master-interface are
            // left out.
            val reales = raw.filter {
                (it["master-interface"].isNullOrBlank()) &&
                    it["interface-type"] != "virtual" && it["name"] != null
            }
            if (reales.isEmpty()) continue

            familia = f
            radios = if (f == TipoWifi.WIRELESS) {
                reales.map { r ->
                    val banda = r["band"].orEmpty()
                    val soporte = r["supported-bands"] ?: banda
                    Radio(
                        nombre = r["name"]!!,
                        banda = if (banda.startsWith("5") || soporte.startsWith("5")) Banda.B5 else Banda.B24,
                        bandas = soporte,
                    )
                }
            } else {
                val info = runCatching { api.comando("${f.ruta}/radio/print") }.getOrDefault(emptyList())
                reales.map { r ->
                    val nombre = r["name"]!!
                    val ri = info.firstOrNull { it["interface"] == nombre }
                    // The band from the radio table wins over the interface's channel.band; with
                    // neither it is empty and ends up as 2.4 GHz.
                    val mb = ri?.get("bands") ?: r["channel.band"].orEmpty()
                    val banda = when {
                        // A radio listing both bands counts as 2.4 GHz here, not 5 GHz.
                        mb.contains("5ghz") && !mb.contains("2ghz") -> Banda.B5
                        mb.contains("2ghz") -> Banda.B24
                        r["channel.band"].orEmpty().startsWith("5") -> Banda.B5
                        else -> Banda.B24
                    }
                    Radio(nombre, banda, mb)
                }
            }
            break
        }
        // Stable sort that puts 5 GHz radios first and keeps the read order within each band.
        radios = radios.sortedWith(compareBy { it.banda != Banda.B5 })

        // Modo CAP: el router no saca su WiFi hasta salir de ahí.
        if (familia != TipoWifi.NINGUNO) {
            val cap = runCatching {
                api.comando("${familia.ruta}/cap/print").firstOrNull()?.get("enabled") == "true"
            }.getOrDefault(false)
            if (cap) avisos += "Este router está en \"modo CAP\": su WiFi espera órdenes de otro router y por eso no sale. La instalación lo arregla sola."
        }

        // Modelo y lo que hay que tener en cuenta con él.
        val modelo = res["board-name"].orEmpty()
        Perfiles.de(modelo)?.let { avisos += it.avisos }

        // Skipped when a model profile already said it has no WiFi, so the notice is not repeated.
        if (familia == TipoWifi.NINGUNO && avisos.none { it.contains("no tiene WiFi") }) {
            avisos += "Este equipo no tiene WiFi. Los clientes se conectan por cable o por una antena aparte."
        }

        // Si el equipo tiene una carpeta "flash".
        val enFlash = runCatching {
            // Asks only for files named "flash"; any result at all counts as having the folder.
            api.comando("/file/print", mapOf(".proplist" to "name,type"), listOf("name=flash")).isNotEmpty()
        }.getOrDefault(false)

        // Redes ya usadas en el equipo: direcciones propias y las del cliente DHCP.
        val ocupadas = mutableSetOf<Int>()
        runCatching { api.comando("/ip/address/print") }.getOrDefault(emptyList())
            .mapNotNull { it["address"] }.mapNotNull(::tercerNumero).also { ocupadas += it }
        runCatching { api.comando("/ip/dhcp-client/print") }.getOrDefault(emptyList())
            .forEach { d ->
                listOfNotNull(d["address"], d["gateway"]).mapNotNull(::tercerNumero).also { ocupadas += it }
            }

        // ¿Ya configurado?
        val hotspots = runCatching { api.comando("/ip/hotspot/print") }.getOrDefault(emptyList())
            .mapNotNull { it["name"] }
        val fichas = runCatching {
            api.comando("/ip/hotspot/user/print", mapOf(".proplist" to "name"))
        }.getOrDefault(emptyList())
            .count { it["name"] != "default-trial" }
        if (hotspots.isNotEmpty() || fichas > 0) {
            avisos += "¡Ojo! Este router YA está configurado: tiene ${hotspots.size} hotspot y $fichas fichas. Si sigues, se borra todo eso."
        }

        // Free memory in MB (1048576 bytes each); a missing or non-numeric value gives 0 and
        // raises no notice.
        val lowMem = res["free-memory"]?.toLongOrNull()?.div(1048576) ?: 0L
        // 0 is left out on purpose, so an unread value is not reported as low memory.
        if (lowMem in 1..15) avisos += "Tiene poca memoria libre ($lowMem MB)."

        // Versión demasiado vieja
        val mayor = version.split('.', ' ').getOrNull(0)?.toIntOrNull() ?: 0
        val menor = version.split('.', ' ').getOrNull(1)?.toIntOrNull() ?: 0
        // Example: "6.42.1" gives 6 and 42 and warns; "6.43" and "7.1" pass. An empty version
        // gives 0 and also warns.
        if (mayor < 6 || (mayor == 6 && menor < 43)) {
            avisos += "RouterOS $version es muy viejo. Actualízalo a la 6.49 o a la 7 antes de instalar."
        }

        return Equipo(
            ip = ip,
            usuario = usuario,
            identidad = identidad,
            modelo = modelo,
            version = version.substringBefore(' '),
            v7 = v7,
            puertos = puertos,
            tipoWifi = familia,
            radios = radios,
            enFlash = enFlash,
            redesOcupadas = ocupadas,
            fichas = fichas,
            hotspots = hotspots,
            avisos = avisos,
            serial = serial(api),
            modoHome = modoBloqueado(api),
        )
    }

    /**
     * Device-mode: si el router tiene apagadas funciones como hotspot,
     * scheduler o fetch, la app no puede activarlas sola.
     */
    fun modoBloqueado(api: RouterOsApi): Boolean {
        // A failed read or an empty reply means not locked.
        val m = runCatching { api.comando("/system/device-mode/print").firstOrNull() }.getOrNull() ?: return false
        // Basta con que una de ellas esté apagada.
        return listOf("hotspot", "scheduler", "fetch").any { m[it] == "false" || m[it] == "no" }
    }

    /**
     * Un número que identifica a este equipo: el de serie del RouterBoard
     * o, si no lo hay, el id de la licencia.
     */
    fun serial(api: RouterOsApi): String {
        // A return inside the runCatching leaves serial straight away; a failure falls through to
        // the license id.
        runCatching {
            api.comando("/system/routerboard/print").firstOrNull()?.get("serial-number")
                ?.takeIf { it.isNotBlank() }?.trim()?.let { return it.take(40) }
        }
        // Sin número de serie: el id de la licencia.
        runCatching {
            val lic = api.comando("/system/license/print").firstOrNull().orEmpty()
            (lic["system-id"] ?: lic["software-id"])?.takeIf { it.isNotBlank() }?.trim()
                ?.let { return "id:${it}".take(40) }
        }
        // An empty string means no way to identify the equipment was found.
        return ""
    }

    /** Orden de puertos: ether1..etherN, luego los sfp, luego los combo. */
    private fun orden(n: String): Pair<Int, Int> {
        val tipo = when {
            n.startsWith("ether") -> 0; n.startsWith("sfp") -> 1; n.startsWith("combo") -> 2; else -> 3
        }
        // Uses the first number in the name, so "sfp-sfpplus1" gives 1; a name with no number
        // gives 0.
        val num = Regex("(\\d+)").find(n)?.value?.toIntOrNull() ?: 0
        return tipo to num
    }

    /** El tercer número de una dirección 192.168.X.1 */
    fun tercerNumero(ip: String): Int? {
        val p = ip.substringBefore('/').split('.')
        return if (p.size == 4 && p[0] == "192" && p[1] == "168") p[2].toIntOrNull() else null
    }

    /** Las opciones por defecto, ya con datos del equipo. */
    fun opcionesIniciales(e: Equipo, ssidBase: String = "WiFi"): Opciones {
        val red = Azar.red(e.redesOcupadas)
        // The second network must avoid both the occupied ones and the one just picked.
        val redLibre = Azar.red(e.redesOcupadas + red)
        val hay5 = e.radios.any { it.banda == Banda.B5 }
        val perfil = Perfiles.de(e.modelo)
        // El perfil nombra la interfaz de internet; si no calza con los puertos
        // del equipo real, se usa el primero (o ether1).
        val wan = perfil?.puertoInternet?.takeIf { it in e.puertos }
            ?: e.puertos.firstOrNull() ?: "ether1"

        return Opciones(
            puertoInternet = wan,
            radios = e.radios.map { OpcionRadio(it, true, nombreRed(ssidBase, it.banda, hay5)) },
            redClientes = red,
            redLibre = redLibre,
            identidad = e.identidad.takeIf { it.isNotBlank() && it != "MikroTik" } ?: "PinZona",
            clavePinzona = Azar.clave(10),
            claveAdmin = Azar.clave(12),
            claveTecnico = Azar.clave(12),
        )
    }

    /** El nombre que sale en cada radio. En dos bandas: "X" / "X 5G". */
    fun nombreRed(base: String, banda: Banda, hay5: Boolean): String =
        if (banda == Banda.B5 && hay5) "$base 5G".trim() else base.trim()
}
