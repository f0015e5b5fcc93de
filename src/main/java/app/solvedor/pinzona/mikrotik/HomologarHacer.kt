/*
 * Connects to a RouterOS router, checks it, and returns a Homologado with the user and password
 * the app should use from then on. The connection is direct, or goes through the tunnel when the
 * direct attempt fails without a RouterOS error. Inside one session, read-only commands fill a
 * list of Revision findings. Only after the login user's group and policy are known is a limited
 * user created or a portal installed. After the session closes, a second login with the returned
 * credentials confirms that a newly created user works.
 */
package app.solvedor.pinzona.mikrotik

import app.solvedor.pinzona.data.tr

/**
 * Homologa un router: lo revisa y, si es admin, le arma el usuario propio de
 * PinZona.
 */
internal suspend fun hacerHomologacion(
    tunel: String,
    token: String,
    host: String,
    usuario: String,
    clave: String,
    puerto: Int,
    crearUsuario: Boolean,
    equipo: String,
    portal: PortalConfig?,
    activarPortal: Boolean
): Homologado {
    // Conexión. Con túnel se prueba antes la conexión directa con poco tiempo
    // de espera. Si el router rechaza la entrada no se insiste por el túnel.
    var porTunel = false
    // The tunnel is used only when both tunel and token are non-blank. The direct attempt gets a
    // short wait of 2500. A RouterOsError means the router answered and refused the login, so it
    // is rethrown. Any other failure switches to the tunnel and sets porTunel, so the final check
    // takes the same route.
    val conexion = if (tunel.isNotBlank() && token.isNotBlank()) {
        runCatching {
            RouterOsApi.conectar(host, usuario, clave, puerto, 2500)
        }.getOrElse { directo ->
            if (directo is RouterOsError) throw directo
            porTunel = true
            RouterOsApi.conSocket(Remoto.tunel(token, tunel), usuario, clave)
        }
    } else {
        RouterOsApi.conectar(host, usuario, clave, puerto)
    }

    // use closes the connection whether the block returns or throws. A command not wrapped in
    // runCatching aborts the whole homologation.
    val homologado = conexion.use { api ->
        val rev = mutableListOf<Revision>()
        // When there is no row, this gives an empty map, so every later lookup yields an empty
        // string instead of null.
        val res = api.comando("/system/resource/print").firstOrNull().orEmpty()
        val identidad = api.comando("/system/identity/print").firstOrNull()
            ?.get("name").orEmpty()
        val version = res["version"].orEmpty()
        // Only the first character is checked: "7.12" gives version 7, while "6.49" or an empty
        // version is reported as version 6.
        val v7 = version.startsWith("7")

        // Serial de la routerboard. Si la consola no entrega ninguno, queda el
        // system-id (o el software-id) de la licencia.
        val serial = runCatching {
            api.comando("/system/routerboard/print")
                .firstOrNull()?.get("serial-number").orEmpty()
        }.getOrDefault("").trim().ifBlank {
            runCatching {
                api.comando("/system/license/print").firstOrNull()
                    ?.let { it["system-id"] ?: it["software-id"] }
            }.getOrNull()?.trim()?.takeIf { it.isNotBlank() }
                ?.let { "id:$it".take(40) }.orEmpty()
        }

        rev += Revision(
            Nivel.OK,
            tr("RouterOS {0}", version),
            "${res["board-name"].orEmpty()} · ${res["architecture-name"].orEmpty()} · " +
                if (v7) "versión 7" else "versión 6"
        )

        // Con poca memoria libre y muchas fichas el router se pone lento.
        val libre = (res["free-memory"]?.toLongOrNull() ?: 0L) / 1048576
        if (libre in 1..15)
            rev += Revision(Nivel.AVISO, tr("Poca memoria libre"),
                tr("{0} MB. Con muchas fichas el router puede ponerse lento.", libre))

        // ── Seguridad: permisos y clave del usuario ──
        val yo = api.comando("/user/print", emptyMap(), listOf("name=$usuario")).firstOrNull()
        val grupo = yo?.get("group").orEmpty()
        val pol = api.comando("/user/group/print", emptyMap(), listOf("name=$grupo")).firstOrNull()
            ?.get("policy").orEmpty()
        // Policies are compared as exact comma-separated tokens. "read,write,policy" counts as
        // admin. If the user is not found, the group is empty, so the lookup by name is expected
        // to return no policy.
        val esAdmin = grupo == "full" ||
            (pol.split(',').contains("policy") && pol.split(',').contains("write"))

        // Both branches require an admin; for a non-admin these security findings are skipped.
        if (esAdmin && clave.isEmpty()) {
            rev += Revision(
                Nivel.MAL,
                tr("El usuario {0} NO tiene clave", usuario),
                tr("Cualquiera en el WiFi puede entrar al router. Ponle una clave en Herramientas → Cambiar clave.")
            )
        } else if (esAdmin && usuario == "admin") {
            // Con el admin: si no se crea el usuario propio, su clave queda
            // guardada en este teléfono.
            rev += if (crearUsuario)
                Revision(Nivel.OK, tr("Tu clave de admin queda protegida"),
                    tr("PinZona trabaja con su propio usuario. La clave del admin no se guarda en este teléfono."))
            else
                Revision(Nivel.AVISO, tr("PinZona va a trabajar con el admin"),
                    tr("Escogiste no crear el usuario de PinZona: este teléfono guarda la clave del admin."))
        }

        // A failed read counts as no hotspot, which produces the MAL finding below.
        val servidores = runCatching { api.comando("/ip/hotspot/print") }.getOrDefault(emptyList())
        val perfilesSrv = runCatching { api.comando("/ip/hotspot/profile/print") }.getOrDefault(emptyList())
        if (servidores.isEmpty())
            rev += Revision(Nivel.MAL, tr("No hay hotspot configurado"),
                tr("PinZona necesita un hotspot para vender fichas. (El asistente para crearlo viene pronto.)"))

        for (s in servidores) {
            // The server's profile is matched by name. If none matches, dir is empty and the file
            // check is skipped.
            val perfil = perfilesSrv.firstOrNull { it["name"] == s["profile"] }
            val dir = perfil?.get("html-directory").orEmpty()
            val apagado = s["disabled"] == "true"
            rev += Revision(
                if (apagado) Nivel.AVISO else Nivel.OK,
                tr("Hotspot {0} {1}", s["name"].orEmpty(), if (apagado) tr("(apagado)") else tr("activo")),
                "En ${s["interface"]} · portal \"$dir\" · entrada ${perfil?.get("dns-name")?.ifBlank { "(sin nombre)" } ?: "(sin nombre)"}"
            )
            val dns = perfil?.get("dns-name").orEmpty()
            // Only these endings are flagged: "portal.com" warns, "login.wifi" does not.
            if (dns.matches(Regex(".*\\.(com|net|org|ve|co)$")))
                rev += Revision(Nivel.AVISO, tr("La dirección del portal es un dominio real"),
                    tr("\"{0}\" existe en internet. Mejor uno que no exista, como login.wifi.", dns))

            // ¿Le faltan archivos del portal? Sin ellos el portal no salta solo.
            if (dir.isNotBlank()) {
                // The file list is read again for each server that has a portal directory. An
                // empty or failed list skips the check rather than reporting all four files
                // missing.
                val archivos = runCatching {
                    api.comando("/file/print").map { it["name"].orEmpty() }.toSet()
                }.getOrDefault(emptySet())
                if (archivos.isNotEmpty()) {
                    val faltan = listOf("login.html", "rlogin.html", "redirect.html", "status.html")
                        .filter { !archivos.contains("$dir/$it") && !archivos.contains("flash/$dir/$it") }
                    if (faltan.isNotEmpty())
                        rev += Revision(Nivel.MAL, tr("Al portal le faltan archivos"),
                            tr("{0}: sin ellos el portal no salta solo en el teléfono.", faltan.joinToString()))
                }
            }
        }

        // ── Lo que ya está en el router, de cualquier herramienta ──
        // PinZona no toca planes ajenos: aquí solo se cuentan.
        val perfiles = runCatching { api.comando("/ip/hotspot/user/profile/print") }.getOrDefault(emptyList())
        // These counts are independent, so one profile can match more than one tool.
        val deMt = perfiles.count { (it["name"]).orEmpty().run { startsWith("profile_") && contains("-ut:") } }
        val deMikhmon = perfiles.count { (it["on-login"]).orEmpty().run { contains(",rem,") || contains("mikhmon", true) } }
        val dePz = perfiles.count { (it["on-login"]).orEmpty().contains("# PZ|") }
        if (deMt > 0) rev += Revision(Nivel.OK, tr("{0} planes de MikroTicket", deMt),
            tr("PinZona los muestra y los puede usar, pero no los modifica."))
        if (deMikhmon > 0) rev += Revision(Nivel.OK, tr("{0} planes de Mikhmon", deMikhmon),
            tr("PinZona no toca sus scripts."))
        if (dePz > 0) rev += Revision(Nivel.OK, tr("{0} planes de PinZona", dePz),
            tr("Ya estaba homologado antes."))

        val usuarios = runCatching {
            // Limiting .proplist to name keeps the reply small; only the row count is used.
            api.comando("/ip/hotspot/user/print", mapOf(".proplist" to "name")).size
        }.getOrDefault(0)
        rev += Revision(Nivel.OK, tr("{0} fichas en el router", usuarios),
            tr("Los códigos nuevos nunca repiten uno existente."))

        // ── Hora del router ──
        // Las fichas por días vencen según la zona horaria del router; se avisa
        // si no coincide con la de este equipo.
        val reloj = api.comando("/system/clock/print").firstOrNull().orEmpty()
        val zona = reloj["time-zone-name"].orEmpty()
        val delEquipo = ZonaHoraria.sugerida()
        // Any mismatch warns, including a blank zone or "manual", which are shown as not set.
        rev += if (zona == delEquipo) {
            Revision(Nivel.OK,
                tr("Hora del router: {0} {1}", reloj["date"].orEmpty(), reloj["time"].orEmpty()),
                tr("Zona horaria {0} ({1})", ZonaHoraria.nombre(zona), zona))
        } else {
            Revision(Nivel.AVISO,
                tr("Zona horaria: {0}",
                    if (zona.isNotBlank() && zona != "manual") "${ZonaHoraria.nombre(zona)} ($zona)" else "sin poner"),
                "Tu equipo está en ${ZonaHoraria.nombre(delEquipo)} ($delEquipo). Si el router está en " +
                    "otra zona, las fichas por días vencen a otra hora. Se cambia en Herramientas → Hora.")
        }
        // Con el cliente NTP apagado la hora del router no se corrige sola.
        val ntp = runCatching { api.comando("/system/ntp/client/print").firstOrNull()?.get("enabled") }.getOrNull()
        // Only a literal "false" warns; a failed read or a missing field gives null and no
        // finding.
        if (ntp == "false")
            rev += Revision(Nivel.AVISO, tr("La hora no se corrige sola"),
                tr("Activa la hora por internet (NTP) para que las fichas venzan a tiempo."))

        // ── El usuario que usará PinZona ──
        var u = usuario
        var c = clave
        // The pinzona group is added only if the lookup by name finds none. Each run adds a user
        // with a fresh random password.
        if (esAdmin && crearUsuario) {
            if (api.comando("/user/group/print", emptyMap(), listOf("name=pinzona")).isEmpty()) {
                api.comando("/user/group/add", mapOf(
                    "name" to "pinzona", "policy" to Homologar.POLITICA, "comment" to "App PinZona"))
            }
            val nueva = Homologar.claveAzar()
            val nombreU = Homologar.usuarioParaEste(equipo)
            api.comando("/user/add", mapOf(
                "name" to nombreU, "group" to "pinzona", "password" to nueva,
                "comment" to "App PinZona · $equipo"))
            // The returned Homologado carries the new user and password instead of the login ones.
            u = nombreU; c = nueva
            rev += Revision(Nivel.OK, tr("Usuario limitado \"{0}\" listo", nombreU),
                tr("Es solo de este teléfono. Puede leer y crear fichas, pero no reiniciar ni cambiar claves."))
        } else {
            // Reached by non-admins and by admins who declined to create the user; the login
            // user's own policy must include read, write and api.
            val p = pol.split(',')
            val suficiente = p.contains("read") && p.contains("write") && p.contains("api")
            if (!suficiente)
                rev += Revision(Nivel.MAL, tr("El usuario {0} no tiene permisos suficientes", usuario),
                    tr("Necesita read, write y api. Entra con el admin para que PinZona cree su usuario."))
        }

        // ── Portal ──
        // Solo si se pidió y se entra como admin; un fallo queda como aviso.
        if (portal != null && esAdmin) {
            // The portal is installed with the original login credentials, not the new user. Any
            // exception becomes an AVISO, so a failed install never aborts the homologation.
            runCatching { Portal(api, AccesoFtp(host, usuario, clave)).instalar(portal, activarPortal) }
                .onSuccess { r ->
                    rev += Revision(
                        if (r.ok) Nivel.OK else Nivel.AVISO,
                        if (activarPortal && r.ok) tr("Portal de PinZona activo") else tr("Portal de PinZona copiado"),
                        r.pasos.joinToString(". ") +
                            if (activarPortal && r.ok) ". El anterior quedó guardado para volver atrás." else ""
                    )
                }.onFailure { e ->
                    rev += Revision(Nivel.AVISO, tr("No se pudo instalar el portal"), e.message.orEmpty())
                }
        }

        Homologado(u, c, identidad, res["board-name"].orEmpty(), version, serial, rev)
    }

    // Si se creó un usuario nuevo, se comprueba que entra con su clave.
    val h = homologado
    // The name differs only when a user was created. The empty use block opens and closes a
    // session over the original route. A failed login propagates, so the caller gets no
    // Homologado.
    if (h.usuario != usuario) {
        (if (porTunel) RouterOsApi.conSocket(Remoto.tunel(token, tunel), h.usuario, h.clave)
        else RouterOsApi.conectar(host, h.usuario, h.clave, puerto)).use {}
    }
    return h
}
