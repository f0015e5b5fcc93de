package app.solvedor.pinzona.instalador

import app.solvedor.pinzona.mikrotik.ZonaHoraria

/**
 * Arma el script completo de instalación.
 *
 * Es un montador puro de cadenas: recibe las medidas del equipo y las
 * decisiones, y devuelve el texto del guion, en orden.
 *
 * Convenciones del guion:
 * - Cada paso se imprime con parte(): sus líneas van envueltas en
 *   :do { … } on-error con un log “pz: fallo <paso>”. Así un comando que no
 *   aplica en un modelo concreto no tumba la instalación entera.
 * - La limpieza y los ajustes sueltos usan intento(), que ignora el error
 *   sin dejar log.
 * - La clave del admin se cambia al final de todo.
 */
object Guion {

    // Nombres fijos que la instalación deja en el equipo.
    const val SCRIPT  = "pz-instalar"
    const val ARRANQUE = "pz-arranque"
    const val BRIDGE  = "bridge-hotspot"
    const val HOTSPOT = "hotspot1"
    const val PERFIL  = "hsprof-pinzona"
    const val TECNICO = "pz-instalador"
    const val GRUPO   = "pinzona"
    const val USUARIO_APP = "pinzona"
    const val BLINDAJE = "PinZona: blindaje"

    const val POLITICA = "read,write,api,test,!local,!telnet,!ssh,!ftp,!reboot,!policy," +
        "!winbox,!password,!web,!sniff,!sensitive,!romon"

    /**
     * Arma el guion con las medidas, las decisiones y la carpeta del portal.
     *
     * @param carpetaPortal carpeta del portal en el equipo; por defecto
     * "pinzona-portal", dentro de "flash/" si el equipo la usa.
     */
    fun armar(
        e: Equipo,
        o: Opciones,
        carpetaPortal: String = (if (e.enFlash) "flash/" else "") + "pinzona-portal",
    ): String {
        val sb = StringBuilder()    // buffer: acumula las líneas del guion en orden.
        // Any free text placed in a command goes through q().
        fun q(v: String) = GuionArmar1Q1(v)

        // q()        → envuelve un valor en comillas seguras para RouterOS.
        // incluir()  → ¿este puerto pasa al puente de CLIENTES?
        //              Excluye la WAN y, fuera de casa, el puerto libre (que tiene su propia red).

        fun incluir(p: String) = p != o.puertoInternet && (o.casa || p != o.puertoLibre)

        // These are the interfaces that get per-interface input rules in the blindaje step.
        // "pppoe-out1" must match the name given to the PPPoE client in step 4.
        val wanes = buildList { add(o.puertoInternet); if (o.internet == TipoInternet.PPPOE) add("pppoe-out1") }
        // Keeps the order of e.puertos. The WAN port never joins bridge-hotspot. Outside casa mode
        // the free port does not join either, because it gets its own network in step 7.
        val clientes = e.puertos.filter(::incluir)
        val red = "192.168.${o.redClientes}"

        val carpeta = carpetaPortal

        // ══ Cabecera del guion ═════════════════════════════════════════════
        // Registra “inicio” en el log y pone la bandera global
        // `pzInstalando = si`. La bandera impide que dos instalaciones
        // corran a la vez: si ya está en “si”, el guion se aborta (:error).
        // Al final del guion se vuelve a poner en “no”.

        sb.appendLine("# PinZona Instalador · ${e.modelo} · RouterOS ${e.version}")
        // The global is declared before it is compared. The flag is set to "si" before any step,
        // so a second run that starts while this one is active stops at the :error.
        sb.appendLine(":global pzInstalando")
        sb.appendLine(":if (\$pzInstalando = \"si\") do={ :error \"pz: ya se esta instalando\" }")
        sb.appendLine(":set pzInstalando \"si\"")
        sb.appendLine(":log info \"pz: inicio\"")
        sb.appendLine(":delay 2s")

        // ══ 1. Limpieza ════════════════════════════════════════════════════
        // Borra la configuración previa: hotspot, DHCP, pools, direcciones,
        // rutas, firewall, mangle, queues, bridges, listas WAN/LAN.
        // Todo con intento(...) → si alguna ruta no existe en este modelo,
        // sigue.
        sb.appendLine("# 1. Limpiar")
        listOf(
            "/ip hotspot remove [find]",
            "/ip hotspot profile remove [find name!=\"default\"]",
            "/ip hotspot user remove [find]",
            "/ip hotspot user profile remove [find name!=\"default\"]",
            "/ip hotspot ip-binding remove [find]",
            // las entradas dinámicas las mantiene RouterOS: no se borran.
            "/ip hotspot walled-garden remove [find dynamic=no]",
            "/ip hotspot walled-garden ip remove [find dynamic=no]",
            "/ip dhcp-server remove [find]",
            "/ip dhcp-server network remove [find]",
            "/ip dhcp-server lease remove [find]",
            "/ip pool remove [find]",
            "/ip dhcp-client remove [find]",
            "/interface pppoe-client remove [find]",
            "/ip address remove [find dynamic=no]",
            "/ip route remove [find dynamic=no]",
            "/ip firewall filter remove [find dynamic=no]",
            "/ip firewall nat remove [find dynamic=no]",
            "/ip firewall mangle remove [find dynamic=no]",
            "/ip firewall address-list remove [find dynamic=no]",
            "/queue simple remove [find dynamic=no]",
            "/queue tree remove [find]",
            "/interface bridge port remove [find]",
            "/interface bridge remove [find]",
            "/interface list member remove [find]",
            "/ip dns static remove [find name=\"router.lan\"]",
            "/system scheduler remove [find name!=\"pz-arranque\"]",
            "/system script remove [find name!=\"pz-instalar\"]",
            // Las listas WAN/LAN se recrean enseguida; los pasos siguientes
            // les agregan puertos.
            "/interface list add name=WAN comment=\"PinZona\"",
            "/interface list add name=LAN comment=\"PinZona\"",
        ).forEach { linea -> sb.append(intento(linea)) }
        sb.appendLine(":log info \"pz: ok limpieza\"")

        // ══ 2. WiFi ════════════════════════════════════════════════════════
        // Solo si el modelo tiene WiFi (tipoWifi ≠ NINGUNO).
        // - Primero apaga el modo CAP y, fuera de /interface wireless, pone
        //   configuration.manager=local.
        // - Luego, por cada radio configurado, delega en wifi(r), cada uno
        //   en su propio parte().
        if (e.tipoWifi != TipoWifi.NINGUNO) {
            sb.appendLine("# 2. WiFi")
            sb.parte("quitar modo CAP", buildString {
                // Slashes in ruta become spaces and the ends are trimmed, so the path prints as a
                // menu after the leading "/".
                appendLine("/${e.tipoWifi.ruta.replace('/', ' ').trim()} cap set enabled=no")
                // configuration.manager exists only outside /interface wireless. It is wrapped
                // again so a model without it does not log a failure.
                if (e.tipoWifi != TipoWifi.WIRELESS)
                    appendLine(":do { /${ e.tipoWifi.ruta.replace('/', ' ').trim()} set [find] configuration.manager=local } on-error={}")
            })
            for (r in o.radios) sb.parte("wifi ${r.radio.nombre}", wifi(e, o, r))
        }

        // ══ 3. Red de clientes ═════════════════════════════════════════════
        // Levanta el puente del hotspot con los puertos de clientes y los
        // radios, la IP de gateway, el pool y el servidor DHCP.
        sb.appendLine("# 3. Red de clientes")
        sb.parte("red de clientes", buildString {
            appendLine("/interface bridge add name=bridge-hotspot comment=${q("PinZona: clientes del hotspot")}")
            for (cli in clientes) appendLine("/interface bridge port add bridge=bridge-hotspot interface=${q(cli)}")
            // los radios WiFi también entran al puente de clientes
            for (r in o.radios) appendLine("/interface bridge port add bridge=bridge-hotspot interface=${q(r.radio.nombre)}")
            appendLine("/interface list member add list=LAN interface=bridge-hotspot")
            appendLine("/ip address add address=$red.1/24 interface=bridge-hotspot comment=${q("PinZona: clientes")}")
            appendLine("/ip pool add name=pool-hotspot ranges=$red.2-$red.254")
            // In casa mode, leases last one day. With the hotspot they last 30 minutes, so
            // addresses free up sooner.
            appendLine("/ip dhcp-server add name=dhcp-hotspot interface=bridge-hotspot address-pool=pool-hotspot lease-time=${if (o.casa) "1d" else "30m"} disabled=no")
            appendLine("/ip dhcp-server network add address=$red.0/24 gateway=$red.1 dns-server=$red.1 comment=${q("PinZona: clientes")}")
        })

        // ══ 4. Internet ════════════════════════════════════════════════════
        // Según el tipo elegido:
        // - DHCP  → /ip dhcp-client (use-peer-dns=yes solo si no hay DNS
        //   propios).
        // - PPPoE → /interface pppoe-client sobre el puerto WAN + su
        //   membresía en la lista WAN.
        // - FIJA  → /ip address con IP/máscara + ruta por defecto 0.0.0.0/0.
        // Y siempre al final la regla de masquerade (srcnat) en la lista WAN.
        sb.appendLine("# 4. Internet")
        sb.parte("internet", buildString {
            appendLine("/interface list member add list=WAN interface=${q(o.puertoInternet)}")
            when (o.internet) {
                // When custom DNS servers are given, the provider's DNS is not taken, so it does
                // not mix with the list set in step 5.
                TipoInternet.DHCP -> appendLine("/ip dhcp-client add interface=${q(o.puertoInternet)} use-peer-dns=${if (o.dnsLista.isNotEmpty() && o.dnsValido) "no" else "yes"} add-default-route=yes disabled=no comment=${q("PinZona: internet")}")
                TipoInternet.PPPOE -> {
                    appendLine("/interface pppoe-client add name=pppoe-out1 interface=${q(o.puertoInternet)} user=${q(o.pppoeUsuario)} password=${q(o.pppoeClave)} add-default-route=yes use-peer-dns=${if (o.dnsLista.isNotEmpty() && o.dnsValido) "no" else "yes"} disabled=no comment=${q("PinZona: internet")}")
                    appendLine("/interface list member add list=WAN interface=pppoe-out1")
                }
                TipoInternet.FIJA -> {
                    appendLine("/ip address add address=${o.ipFija.trim()}/${o.mascara} interface=${q(o.puertoInternet)} comment=${q("PinZona: internet")}")
                    appendLine("/ip route add dst-address=0.0.0.0/0 gateway=${o.puertaEnlace.trim()} comment=${q("PinZona: internet")}")
                }
            }
            // The rule goes to the WAN list and not to a port, so it also covers pppoe-out1, which
            // joined the list just above.
            appendLine("/ip firewall nat add chain=srcnat out-interface-list=WAN action=masquerade comment=${q("PinZona: salida a internet")}")
        })

        // ══ 5. DNS ═════════════════════════════════════════════════════════
        // allow-remote-requests=yes → el router contesta DNS a sus clientes.
        // servers vacío → usa el DNS que entrega el proveedor.
        sb.parte("dns",
            if (o.dnsLista.isNotEmpty() && o.dnsValido)
                "/ip dns set servers=${o.dnsLista.joinToString(",")} allow-remote-requests=yes"
            else
                "/ip dns set servers=\"\" allow-remote-requests=yes")

        // ══ 6. Hotspot ═════════════════════════════════════════════════════
        // Se salta entero en modo "casa".
        // a) Perfil del hotspot con la carpeta del portal como html-directory.
        // b) Servidor hotspot1 sobre el puente de clientes.
        // c) Usuario técnico pz-instalador (2 h de uso); un scheduler lo
        //    borra a las 3 h y luego se borra a sí mismo.
        // d) Bindings "bypassed" de los equipos libres.
        if (!o.casa) {
            sb.appendLine("# 6. Hotspot")
            // filterNotNull drops "trial" when there is no free trial. In that case the result is
            // "cookie,http-chap,http-pap,mac-cookie".
            val loginBy = listOf("cookie", "http-chap", "http-pap", if (o.pruebaGratis) "trial" else null, "mac-cookie").filterNotNull().joinToString(",")
            sb.parte("hotspot", buildString {
                appendLine("/ip hotspot profile add name=$PERFIL hotspot-address=$red.1 dns-name=${q(o.dnsName.trim())} html-directory=${q(carpeta)} login-by=$loginBy${if (o.pruebaGratis) " trial-uptime-limit=30m trial-uptime-reset=1d" else ""}")
                appendLine("/ip hotspot add name=$HOTSPOT interface=$BRIDGE address-pool=pool-hotspot profile=$PERFIL addresses-per-mac=1 idle-timeout=none disabled=no")
                appendLine("/ip hotspot user add name=$TECNICO password=${q(o.claveTecnico)} limit-uptime=2h comment=${q("PinZona: instalador (temporal)")}")
            })
            // Entries that macNormal cannot normalize are dropped. distinct runs after
            // normalization, so the same MAC written two ways gives only one binding.
            val libres = o.macsLibres.mapNotNull { macNormal(it) }.distinct()   // normaliza y quita repetidas
            libres.forEachIndexed { i, mac ->
                sb.parte("equipo libre ${i + 1}",
                    "/ip hotspot ip-binding add mac-address=$mac type=bypassed comment=${q("Equipo libre (PinZona)")}")
            }
            // The first run happens 3h after creation, which is after the user's 2h limit-uptime.
            // The on-event removes the user and then its own scheduler, so it runs only once.
            sb.parte("limpieza del tecnico",
                "/system scheduler add name=pz-borrar-tecnico interval=3h on-event=${q("/ip hotspot user remove [find name=\"$TECNICO\"]; /system scheduler remove [find name=\"pz-borrar-tecnico\"]")}")
        }

        // ══ 7. Puerto libre ════════════════════════════════════════════════
        // Si hay puerto libre y no es modo "casa": le da red propia
        // (gateway + pool + DHCP) y lo agrega a la lista LAN. Si se activó
        // limiteLibre, una queue simple limita subida/bajada en Mbit/s.
        // No pasa por el hotspot.
        val libre = if (o.casa) null else o.puertoLibre      // en casa no hay puerto libre
        if (libre != null) {
            val rl = "192.168.${o.redLibre}"
            sb.appendLine("# 7. Puerto libre")
            sb.parte("puerto libre", buildString {
                appendLine("/interface list member add list=LAN interface=${q(libre)}")
                appendLine("/ip address add address=$rl.1/24 interface=${q(libre)} comment=${q("PinZona: puerto libre")}")
                appendLine("/ip pool add name=pool-libre ranges=$rl.2-$rl.254")
                appendLine("/ip dhcp-server add name=dhcp-libre interface=${q(libre)} address-pool=pool-libre lease-time=1h disabled=no")
                appendLine("/ip dhcp-server network add address=$rl.0/24 gateway=$rl.1 dns-server=$rl.1 comment=${q("PinZona: puerto libre")}")
                if (o.limiteLibre) {
                    // The order is upload/download in Mbit/s. For example, libreSubida 5 and
                    // libreBajada 20 give max-limit=5M/20M for the whole /24.
                    appendLine("/queue simple add name=${q("PUERTO LIBRE")} target=$rl.0/24 max-limit=${o.libreSubida}M/${o.libreBajada}M comment=${q("PinZona: puerto libre")}")
                }
            })
        }

        // ══ 8. Router ══════════════════════════════════════════════════════
        // - Identidad: se limpia antes de ponerla; si queda vacía, "PinZona".
        // - Zona horaria: solo si se eligió una; pone la zona y el cliente
        //   NTP.
        sb.appendLine("# 8. Router")
        // If the cleaned identity ends up blank, the name "PinZona" is used.
        sb.parte("nombre", "/system identity set name=${q(limpiarIdentidad(o.identidad).ifBlank { "PinZona" })}")
        if (o.zonaHoraria.isNotBlank()) {
            // The commands depend on whether the equipment runs v7. Each one goes into its own
            // parte, so a failed NTP setting does not hide the zone result.
            val (zona, ntp) = ZonaHoraria.comandos(o.zonaHoraria, e.v7)
            sb.parte("hora", zona)
            sb.parte("hora por internet", ntp)
        }

        // ══ Usuario pinzona ════════════════════════════════════════════════
        // El usuario que usa la app PinZona, con el grupo pinzona de
        // permisos mínimos. Se crea o se actualiza su contraseña.
        if (!o.casa) {
            sb.parte("usuario pinzona", buildString {
                // The group is created only when it is missing. An existing "pinzona" group keeps
                // its current policy.
                appendLine(":if ([:len [/user group find name=\"$GRUPO\"]] = 0) do={ /user group add name=$GRUPO policy=$POLITICA comment=\"App PinZona\" }")
                // The user is created if missing. Otherwise it is moved to the group and given the
                // new password, so a rerun with the user already present does not fail.
                appendLine(":if ([:len [/user find name=\"$USUARIO_APP\"]] = 0) do={ /user add name=$USUARIO_APP group=$GRUPO password=${q(o.clavePinzona)} comment=${q("App PinZona")} } else={ /user set [find name=\"$USUARIO_APP\"] group=$GRUPO password=${q(o.clavePinzona)} }")
            })
        }

        // ══ Servicios ══════════════════════════════════════════════════════
        // Deja prendido el servicio api y apaga telnet y ftp.
        sb.parte("servicios", buildString {
            appendLine("/ip service set [find name=\"api\"] disabled=no")
            appendLine("/ip service set [find name=\"telnet\"] disabled=yes")
            appendLine("/ip service set [find name=\"ftp\"] disabled=yes")
        })

        // ══ 9. Blindaje ════════════════════════════════════════════════════
        // Solo si se marcó o.blindaje.
        // a) Firewall de entrada (input) por cada WAN (la física y, si es
        //    PPPoE, pppoe-out1): aceptar establecido/relacionado/sin
        //    rastrear, aceptar ping, y descartar todo lo demás.
        // b) Forward: descarta conexiones nuevas desde la WAN que no sean
        //    dstnat.
        // c) Apaga servicios sobrantes y limita mac-server y discovery a LAN.
        if (o.blindaje) {
            sb.appendLine("# 9. Blindaje")
            sb.parte("blindaje", buildString {
                for (wan in wanes) {
                    // The rules are added in the order accept, accept, drop for each WAN. The
                    // final drop only works because the two accepts come before it.
                    appendLine("/ip firewall filter add chain=input in-interface=${q(wan)} connection-state=established,related,untracked action=accept comment=${q(BLINDAJE)}")
                    appendLine("/ip firewall filter add chain=input in-interface=${q(wan)} protocol=icmp action=accept comment=${q(BLINDAJE)}")
                    appendLine("/ip firewall filter add chain=input in-interface=${q(wan)} action=drop comment=${q(BLINDAJE)}")
                }
                // This covers the whole WAN list. New connections created by dstnat are still
                // allowed through.
                appendLine("/ip firewall filter add chain=forward in-interface-list=WAN connection-state=new connection-nat-state=!dstnat action=drop comment=${q("PinZona: no entrar desde internet")}")
            })
            sb.appendLine(":do { /tool bandwidth-server set enabled=no } on-error={}")
            sb.appendLine(":do { /ip socks set enabled=no } on-error={}")
            sb.appendLine(":do { /ip proxy set enabled=no } on-error={}")
            sb.appendLine(":do { /ip upnp set enabled=no } on-error={}")
            // The LAN list holds bridge-hotspot and, if there is one, the free port. These become
            // the only interfaces where the MAC server answers.
            sb.appendLine(":do { /tool mac-server set allowed-interface-list=LAN } on-error={}")
            sb.appendLine(":do { /tool mac-server mac-winbox set allowed-interface-list=LAN } on-error={}")
            sb.appendLine(":do { /ip neighbor discovery-settings set discover-interface-list=LAN } on-error={}")
        }

        // Clave del admin: al final de todos los pasos.
        sb.parte("clave admin", "/user set [find name=${q(e.usuario)}] password=${q(o.claveAdmin)}")

        // ══ Marcas finales ═════════════════════════════════════════════════
        // "pz: listo" al log, apaga la bandera global y borra el scheduler de
        // arranque y el propio script.
        sb.appendLine(":log info \"pz: listo\"")
        sb.appendLine(":set pzInstalando \"no\"")
        // The scheduler and the script are removed only after the flag goes back to "no", so no
        // later line of the guion depends on either of them still existing.
        sb.append(intento("/system scheduler remove [find name=\"$ARRANQUE\"]"))
        sb.append(intento("/system script remove [find name=\"$SCRIPT\"]"))
        return sb.toString()
    }

    // ─── Fragmentos ────────────────────────────────────────────────────────

    // wifi(radio): configura UN radio según el tipo de WiFi del equipo.
    // e = equipo, o = decisiones, r = ssid/canal/prendida del radio.

    private fun wifi(e: Equipo, o: Opciones, r: OpcionRadio): String {
        val sb = StringBuilder()
        fun q(x: String) = GuionWifi1Q1(x)
        val n = q(r.radio.nombre)
        val banda5 = r.radio.banda == Banda.B5
        val b = r.radio.bandas
        // If wifiConClave is set but the key is shorter than 8 characters, the radio is configured
        // without security.
        val conClave = o.wifiConClave && o.wifiClave.length >= 8      // WPA2 exige al menos 8 caracteres

        if (e.tipoWifi == TipoWifi.WIRELESS) {
            // /interface wireless: la clave va en un security-profile propio del radio.
            val perfil = "pz-" + r.radio.nombre
            sb.appendLine(":do { /interface wireless security-profiles remove [find name=\"$perfil\"] } on-error={}")
            if (conClave) sb.appendLine("/interface wireless security-profiles add name=$perfil mode=dynamic-keys authentication-types=wpa2-psk wpa2-pre-shared-key=${q(o.wifiClave)}")
            else          sb.appendLine("/interface wireless security-profiles add name=$perfil mode=none")

            val ac = b.contains("ac")
            // canal automático o 36/149 → admite canal ancho; otro canal → 20 MHz.
            val enBloque = r.canal == 0 || r.canal == 36 || r.canal == 149
            val band = if (banda5) (if (ac) "5ghz-a/n/ac" else "5ghz-a/n") else "2ghz-b/g/n"
            // Examples: on 5 GHz with "ac" and channel 36, the width is 20/40/80mhz-Ceee. With
            // channel 44 it is 20mhz. The 2.4 GHz band always gets 20mhz.
            val width = if (!banda5) "20mhz" else if (!enBloque) "20mhz" else if (ac) "20/40/80mhz-Ceee" else "20/40mhz-Ce"
            // Canales.mhz converts the channel number to a frequency only when a fixed channel was
            // chosen.
            val freq = if (r.canal > 0) Canales.mhz(r.canal).toString() else "auto"

            sb.appendLine("/interface wireless set [find name=$n] mode=ap-bridge ssid=${q(r.ssid.trim())} security-profile=$perfil wps-mode=disabled disabled=${if (r.prendida) "no" else "yes"}")
            sb.appendLine("/interface wireless set [find name=$n] band=$band channel-width=$width frequency=$freq")
            // fuera de casa los clientes del WiFi no se ven entre sí
            if (!o.casa) sb.appendLine(":do { /interface wireless set [find name=$n] default-forwarding=no } on-error={}")
            sb.appendLine(":do { /interface wireless set [find name=$n] country=venezuela } on-error={}")
            if (banda5) sb.appendLine(":do { /interface wireless set [find name=$n] skip-dfs-channels=all } on-error={}")
        } else {
            // /interface wifi o /interface wifiwave2
            val tipo = if (e.tipoWifi == TipoWifi.WIFI) "/interface wifi" else "/interface wifiwave2"
            // la banda más nueva que soporte el radio, o ninguna
            val band = if (banda5) listOf("5ghz-ax","5ghz-ac","5ghz-n").firstOrNull { it in b } else listOf("2ghz-ax","2ghz-n").firstOrNull { it in b }
            // 5ghz-n is limited to 20/40mhz. When the band is null on 5 GHz, the width is still
            // 20/40/80mhz.
            val width = if (!banda5) "20mhz" else if (band == "5ghz-n") "20/40mhz" else "20/40/80mhz"
            sb.appendLine("$tipo set [find name=$n] configuration.mode=ap configuration.ssid=${q(r.ssid.trim())}" +
                (if (conClave) " security.authentication-types=wpa2-psk,wpa3-psk security.passphrase=${q(o.wifiClave)}"
                else " security.authentication-types=\"\"") +
                " disabled=${if (r.prendida) "no" else "yes"}")
            sb.appendLine("$tipo set [find name=$n] channel.width=$width" + (if (band != null) " channel.band=$band" else ""))
            // With channel 0, no frequency is written.
            if (r.canal > 0) sb.appendLine("$tipo set [find name=$n] channel.frequency=${Canales.mhz(r.canal)}")
            sb.appendLine(":do { $tipo set [find name=$n] configuration.country=Venezuela } on-error={}")
            if (banda5) sb.appendLine(":do { $tipo set [find name=$n] channel.skip-dfs-channels=all } on-error={}")
            if (!o.casa) sb.appendLine(":do { $tipo set [find name=$n] datapath.client-isolation=yes } on-error={}")
        }
        return sb.toString()
    }

    // parte(nombre, cuerpo): imprime un fragmento con envoltorio seguro.
    // Cada línea no vacía del cuerpo va sola dentro de
    // :do { linea } on-error={ :log error "pz: fallo <paso>" }: si una línea
    // falla, se registra y el resto del paso sigue.
    // Termina con un :log info "pz: ok <paso>".
    private fun StringBuilder.parte(nombre: String, cuerpo: String) {
        fun q(v: String) = comillas(v)
        // Each trimmed, non-empty line is wrapped by itself. The body must therefore keep every
        // RouterOS command on a single line, because a command split across lines would become
        // separate, broken :do blocks.
        cuerpo.trimEnd().lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { linea ->
            appendLine(":do { $linea } on-error={ :log error " + q("pz: fallo $nombre") + " }")
        }
        appendLine(":log info " + q("pz: ok $nombre"))
    }

    // intento(linea): ejecuta un solo comando ignorando su error, sin log.
    private fun intento(linea: String) = ":do { $linea } on-error={}\n"
}
