package app.solvedor.pinzona.mikrotik

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Lee y traslada el hotspot hecho con MikroTicket (o Mikhmon) al formato de PinZona.
 */
class Mikroticket(private val api: RouterOsApi) {

    /** Un plan de MikroTicket (`profile_…-ut:…`) o de Mikhmon, ya leído. */
    data class PlanMt(
        val id: String,
        val perfil: String,
        val nombre: String,
        val segundos: Long?,   // null = sin tiempo de usuario
        val pausado: Boolean,
        val megas: Long?,      // null = sin límite de datos
        val venceSeg: Long?,   // null = no vence por calendario
        val precio: Double?,
        val velocidad: String, // rate-limit tal cual
        val equipos: Int,
        val sistema: String = MT,      // "MikroTicket" o "Mikhmon"
        val idleMin: Int = 0,          // desconexión por inactividad
        val macCookie: Boolean = false,
    )

    /** Una ficha (usuario de hotspot) de MikroTicket o de Mikhmon. */
    data class FichaMt(
        val id: String,
        val codigo: String,
        val perfil: String,
        val comentario: String,        // el comentario crudo del usuario
        val usada: Boolean,            // ya se conectó alguna vez
        val activa: Boolean,           // conectada ahora mismo
        val desactivada: Boolean,      // deshabilitada en el router
        val sistema: String = MT,      // "MikroTicket" o "Mikhmon"
        val clave: String = "",        // contraseña (puede diferir del código en Mikhmon)
    )

    /** Todo lo detectado, antes de tocar nada. */
    data class Revision(
        val planes: List<PlanMt>,
        val fichas: List<FichaMt>,
        val scripts: List<String>,     // nombres mkt_sp…
        val tareas: List<String>,      // nombres mkt_sc…
        val servidorMt: String?,       // hotspot de MikroTicket
        val servidorApagado: String?,  // hotspot apagado en la misma interfaz
        val hayLog: Boolean,           // existe mkt_log.txt
        val zonaRouter: String = "",   // zona horaria que tiene el router
        val tareasMh: List<String> = emptyList(), // tareas de Mikhmon
        val ventasMh: Int = 0,         // scripts con comment "mikhmon" (sus ventas)
        val otroSistema: List<String> = emptyList(), // tareas de OTRO sistema que escribe fechas de vencimiento (used/chk)
        val fichasChk: Int = 0,        // fichas con "| chk:" en el comentario
    ) {
        val hayAlgo get() = planes.isNotEmpty() || scripts.isNotEmpty() ||
                tareas.isNotEmpty() || fichas.isNotEmpty() || tareasMh.isNotEmpty()

        /** Nombre de los sistemas encontrados, para los textos ("MikroTicket y Mikhmon"). */
        val sistemas: String
            get() = listOfNotNull(
                MT.takeIf { planes.any { it.sistema == MT } || scripts.isNotEmpty() ||
                        tareas.isNotEmpty() || fichas.any { it.sistema == MT } },
                MH.takeIf { planes.any { it.sistema == MH } || tareasMh.isNotEmpty() ||
                        fichas.any { it.sistema == MH } },
            ).joinToString(" y ").ifBlank { MT }

        /** Hay fichas con «chk:» pero ninguna tarea del router que lo escriba. */
        val otroAfuera: Boolean get() = fichasChk > 0 && otroSistema.isEmpty()
        val sinUsar  get() = fichas.count { !it.usada && !it.desactivada }
        val enUso    get() = fichas.count { it.activa }
    }

    /** Lo que dejó hecho, en frases para mostrar. */
    data class Resultado(
        val pasos: List<String>,
        val respaldo: String?,         // nombre del backup
    )

    // ─── Lectura ────────────────────────────────────────────────────────────

    /** Lee el hotspot. Todo es lectura: no cambia nada en el router. */
    fun revisar(): Revision {
        /**
         * Every read goes through [lista], so a failed query counts as "nothing there" instead of
         * stopping the review.
         */
        val perfilesTodos = lista("/ip/hotspot/user/profile/print")
        // perfiles de MikroTicket: profile_… con -ut: en el nombre
        val mt = perfilesTodos.filter {
            val n = it["name"] ?: ""
            // Both the prefix and "-ut:" are required. A PinZona or hand-made profile named
            // "profile_x" without marks is left out.
            n.startsWith("profile_") && "-ut:" in n
        }
        // El resto que tenga el on-login de Mikhmon. Un perfil que no sea
        // ninguno de los dos se deja quieto.
        val mh = perfilesTodos.filter { it !in mt && leerMikhmon(it["on-login"]) != null }

        val planMikhmon = mh.map { p ->
            val d = leerMikhmon(p["on-login"])!!
            val dur = intervalo(d["validez"])
            // The sale price wins over the cost; zero or an unreadable value counts as missing.
            val venta = d["venta"]?.toDoubleOrNull()?.takeIf { it > 0 }
            val costo = d["precio"]?.toDoubleOrNull()?.takeIf { it > 0 }
            PlanMt(
                id = p[".id"] ?: "", perfil = p["name"] ?: "",
                nombre = p["name"] ?: "", segundos = dur,
                pausado = dur == null,
                megas = null, venceSeg = null,
                precio = venta ?: costo,
                velocidad = p["rate-limit"] ?: "",
                equipos = p["shared-users"]?.toIntOrNull() ?: 1,
                sistema = MH,
                idleMin = minutosIdle(p["idle-timeout"]),
                macCookie = p["add-mac-cookie"] == "true",
            )
        }

        val planes = mt.map { p ->
            val d = leerPerfil(p["name"] ?: "")
            PlanMt(
                id = p[".id"] ?: "", perfil = p["name"] ?: "",
                nombre = d["nombre"].orEmpty().ifBlank { "Plan" },
                segundos = segundos(d["ut"]), pausado = d["kt"] == "true",
                megas = d["bt"]?.toLongOrNull()?.takeIf { it > 0 },
                venceSeg = segundos(d["vl"]),
                precio = d["co"]?.toDoubleOrNull()?.takeIf { it > 0 },
                velocidad = p["rate-limit"] ?: "",
                equipos = p["shared-users"]?.toIntOrNull() ?: 1,
            )
        } + planMikhmon

        val nombresPlan = mt.map { it["name"] }.toSet()
        val nombresMh = mh.map { it["name"] }.toSet()
        val activos = lista("/ip/hotspot/active/print").mapNotNull { it["user"] }.toSet()
        val todosUsuarios = lista("/ip/hotspot/user/print")

        val fichasMt = todosUsuarios
            .filter { it["profile"] in nombresPlan || (it["comment"] ?: "").let { c -> c.startsWith("Mikroticket") || "-dc:" in c } }
            .filterNot { it["comment"] == "mikroticket hotspot admin" }
            .map { u ->
                val c = u["comment"] ?: ""
                FichaMt(
                    id = u[".id"] ?: "", codigo = u["name"] ?: "", perfil = u["profile"] ?: "",
                    comentario = c, usada = "-da:" in c, activa = u["name"] in activos,
                    desactivada = u["disabled"] == "true", sistema = MT,
                )
            }

        // Las fichas de Mikhmon no traen marca en el comentario: se cuentan
        // solo las de perfiles detectados como Mikhmon. Las que ya tienen la
        // marca de PinZona (PZ|…) se dejan.
        val fichasMh = todosUsuarios
            .filter { it["profile"] in nombresMh && !(it["comment"] ?: "").startsWith("PZ|") }
            .map { u ->
                val c = u["comment"] ?: ""
                FichaMt(
                    id = u[".id"] ?: "", codigo = u["name"] ?: "", perfil = u["profile"] ?: "",
                    comentario = c, usada = venceMh(c) != null || u["name"] in activos,
                    activa = u["name"] in activos,
                    desactivada = u["disabled"] == "true", sistema = MH,
                    clave = u["password"] ?: "",
                )
            }
        val fichas = fichasMt + fichasMh

        val todosScripts = lista("/system/script/print")
        val todasTareas = lista("/system/scheduler/print")

        val scripts = todosScripts
            .mapNotNull { it["name"] }.filter { it.startsWith("mkt_sp") }
        val tareas = todasTareas
            .mapNotNull { it["name"] }.filter { it.startsWith("mkt_sc") }

        // Las tareas de Mikhmon: con el código de una de sus fichas como
        // nombre, o con «mikhmon» en el nombre o en el evento.
        val codigosMh = fichasMh.map { it.codigo }.toSet()
        val tareasMh = todasTareas
            .filter { t ->
                val name = t["name"] ?: ""
                // A scheduler named after a ficha code counts as Mikhmon's per-ficha expiry task.
                name in codigosMh || name.contains("mikhmon", ignoreCase = true) ||
                        (t["on-event"] ?: "").contains("mikhmon", ignoreCase = true)
            }
            .mapNotNull { it["name"] }
        // Las ventas de Mikhmon son scripts con comment "mikhmon": se cuentan
        // para decírselo, no se tocan.
        val ventasMh = todosScripts.count { it["comment"].equals("mikhmon", ignoreCase = true) }

        // Los otros sistemas que también anotan vencimiento en el comentario
        // (used/chk): tareas que escriben esa anotación o llaman a un script
        // que la escribe.
        fun escribeChk(src: String?) = "chk:" in (src ?: "") && "hotspot" in (src ?: "")
        val scriptsChk = todosScripts
            .filter { escribeChk(it["source"]) && !(it["name"] ?: "").startsWith("pz") }
            .mapNotNull { it["name"] }
        val otroSistema = todasTareas
            .filter { t ->
                val ev = t["on-event"] ?: ""; val name = t["name"] ?: ""
                // PinZona's own tasks ("pz…", "pinzona…") are never counted as another system,
                // even though they also write "chk:".
                !name.startsWith("pz") && !name.startsWith("pinzona") &&
                        (escribeChk(ev) || scriptsChk.any { s ->
                            ev.trim() == s || "script $s" in ev || "\"$s\"" in ev
                        })
            }
            .mapNotNull { it["name"] }
        val fichasChk = todosUsuarios.count { "| chk:" in (it["comment"] ?: "") }

        val hotspots = lista("/ip/hotspot/print")
        val mtServer = hotspots.firstOrNull { (it["name"] ?: "").startsWith("mikroticket-hs") }
        val apagado = mtServer?.let { s ->
            hotspots.firstOrNull { it["interface"] == s["interface"] && it["disabled"] == "true" && it != s }
        }
        val hayLog = lista("/file/print").any { (it["name"] ?: "").endsWith("mkt_log.txt") }

        return Revision(planes, fichas, scripts, tareas, mtServer?.get("name"), apagado?.get("name"), hayLog,
            zonaRouter = ZonaHoraria.leer(api), tareasMh = tareasMh,
            ventasMh = ventasMh, otroSistema = otroSistema, fichasChk = fichasChk)
    }

    // ─── Backup de seguridad ────────────────────────────────────────────────

    /** Guarda un backup del router antes de pasarse. Devuelve el nombre del fichero. */
    fun respaldar(): String? {
        val nombre = RESPALDO
        val backup = runCatching { api.comando("/system/backup/save", mapOf(
            "name" to nombre, "dont-encrypt" to "yes")) }
        // también un export .rsc legible
        runCatching { api.comando("/export", mapOf("file" to nombre)) }
        // Only the binary backup decides success. The .rsc export is optional and its failure is
        // ignored.
        return if (backup.isSuccess) "$nombre.backup" else null
    }

    /** Carga el backup guardado por [respaldar]. */
    fun dejarComoEstaba() {
        // The password is empty because [respaldar] saves with dont-encrypt.
        runCatching { api.comando("/system/backup/load", mapOf(
            "name" to "$RESPALDO.backup", "password" to "")) }
    }

    /** Hay un backup de seguridad en el router? */
    fun hayRespaldo(): Boolean =
        lista("/file/print").any { (it["name"] ?: "").endsWith("$RESPALDO.backup") }

    private fun lista(ruta: String): List<Map<String, String>> =
        runCatching { api.comando(ruta) }.getOrElse { emptyList() }

    // ─── Pasada ─────────────────────────────────────────────────────────────

    /**
     * Convierte todo al formato de PinZona respetando los vencimientos: las
     * fichas a medio usar siguen corriendo lo que les quedó de su plan.
     *
     * @param scriptCorrido arma el script de vencimiento de un plan corrido.
     * @param scriptVence   arma el script de un plan pausado/por calendario.
     * @param borrarUsadas  borra del router las fichas desactivadas.
     */
    fun pasarse(
        r: Revision,
        scriptCorrido: (Long) -> String,
        borrarUsadas: Boolean = false,
        scriptVence: ((Long) -> String)? = null,
        soporte: UsuarioSoporte.Datos? = null,
        zona: String? = null,
        moneda: String = "usd",
        nota: (Double) -> String = { "usd=%.2f|bs=0|tasa=0".format(Locale.US, it) },
        avance: (String) -> Unit = {},
    ): Resultado {
        val pasos = mutableListOf<String>()
        val hs = Hotspot(api)

        // 0) la zona horaria del router
        val rojoAntes = leerDesfase()
        zona?.takeIf { it.isNotBlank() }?.let { z ->
            avance("Poniendo la hora del router…")
            ZonaHoraria.poner(api, z)
                ?.also { pasos += "No se pudo poner la zona horaria ($it)" }
                ?: pasos.add("Hora del router: ${ZonaHoraria.nombre(z)} (${z}), con la hora por internet")
        }

        // 1) cuánto se corrió el reloj del router con el cambio de zona: las
        //    fechas leídas de los comentarios se corren lo mismo
        val desfaseRouter = leerDesfase() - rojoAntes
        // Times are compared with the router clock, not this device's, because the comments were
        // written by the router. The local clock is used only if the router clock can't be read.
        val ahora = relojRouter() ?: LocalDateTime.now()

        // 2) los planes
        val nombresExistentes = lista("/ip/hotspot/user/profile/print").mapNotNull { it["name"] }.toSet()
        avance("Pasando los planes…")
        val planPorPerfil = LinkedHashMap<String, PlanMt>()
        val graboPlan = LinkedHashMap<String, String>() // nombre nuevo por perfil viejo
        for (p in r.planes) {
            // un plan de Mikhmon se rehace sobre su mismo perfil; uno de
            // MikroTicket con nombre repetido lleva " (MT)"
            val deMikhmon = p.sistema == MH
            var nombre = p.nombre.trim().ifBlank { "Plan" }
            // Only MikroTicket plans get renamed. A Mikhmon plan keeps its profile, so a name
            // clash with itself is expected.
            if (!deMikhmon && (nombre in nombresExistentes || nombre in graboPlan.values))
                nombre += " (MT)"
            val segundos = p.segundos ?: 0L
            val porHoras = !p.pausado && segundos > 0
            // Mikhmon "up-" fichas carry a user and password pair, so their plan keeps login by
            // password.
            val porClave = deMikhmon && r.fichas.any { it.perfil == p.perfil && it.comentario.startsWith("up-") }
            val venceSeg = p.venceSeg ?: 0L
            hs.guardarPlan(
                nombre,
                p.velocidad,
                p.equipos.coerceAtLeast(1),
                p.idleMin,
                p.macCookie,
                segundos,
                porHoras,
                p.precio ?: 0.0,
                false, "",
                if (deMikhmon) 8 else 7,
                true,
                (p.megas ?: 0L) * (1L shl 20),
                if (porHoras) scriptCorrido(segundos)
                else if (venceSeg > 0) (scriptVence ?: scriptCorrido)(venceSeg) else "",
                if (deMikhmon) p.perfil else null,
                if (!porHoras) venceSeg else 0L,
                moneda,
                porClave,
            )
            planPorPerfil[p.perfil] = p
            // Filled before the fichas loop, which relies on every ficha with a plan in
            // [planPorPerfil] also having a new name here; the `!!` below depends on it.
            graboPlan[p.perfil] = nombre
            val modo = if (porHoras) "corrido" else "pausado"
            pasos += if (deMikhmon) "Plan \"$nombre\" de Mikhmon ahora es de PinZona ($modo)"
            else "Plan \"${p.nombre}\" → \"$nombre\" de PinZona ($modo)"
        }

        // 3) las fichas
        avance("Pasando las fichas…")
        var pasadas = 0; var agotadas = 0; var borradas = 0
        val fechaPZ = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)
        var procesadas = 0
        for (f in r.fichas) {
            procesadas++
            if (procesadas % 200 == 0) avance("Pasando las fichas… $procesadas de ${r.fichas.size}")
            val plan = planPorPerfil[f.perfil]
            // sin plan pasado o ya desactivada: no se pasa; las desactivadas
            // se borran si se pidió
            if (plan == null || f.desactivada) {
                if (borrarUsadas && f.desactivada) {
                    // The ficha is counted as deleted even if the remove fails.
                    runCatching { api.comando("/ip/hotspot/user/remove", mapOf(".id" to f.id)) }
                    borradas++
                }
                continue
            }

            if (f.sistema == MH) {
                // Las de Mikhmon llevan su vencimiento al principio del
                // comentario; se reescribe con el formato de PinZona.
                val cambios = mutableMapOf(".id" to f.id)
                // The password is written to the comment only when it differs from the code, so
                // step 10 leaves such fichas with their own password.
                val clave = if (f.comentario.startsWith("up-") && f.clave.isNotBlank()
                        && f.clave != f.codigo) "|pw=${f.clave}" else ""
                cambios["comment"] = "PZ|plan=${graboPlan[f.perfil]}|" +
                        "${nota(plan.precio ?: 0.0)}|vend=Mikhmon|" +
                        "creada=${(creadaMh(f.comentario) ?: ahora).format(fechaPZ)}" +
                        "|de=mikhmon$clave"
                var caduca = false
                val vence = venceMh(f.comentario)?.plusSeconds(desfaseRouter)
                // en un plan pausado no se copia la fecha de Mikhmon
                if (vence != null && !plan.pausado) {
                    if (!vence.isAfter(ahora)) caduca = true
                    else cambios["comment"] = cambios["comment"] + finEscrito(vence)
                }
                if (caduca) { cambios["disabled"] = "yes"; agotadas++ }
                if (runCatching { api.comando("/ip/hotspot/user/set", cambios) }.isSuccess) pasadas++
                continue
            }

            val cambios = mutableMapOf(
                ".id" to f.id,
                "profile" to graboPlan[f.perfil]!!,
                "server" to "all",
            )
            // la cuota de datos del plan va en la ficha
            plan.megas?.let { cambios["limit-bytes-total"] = (it * (1L shl 20)).toString() }
            cambios["comment"] = "PZ|plan=${graboPlan[f.perfil]}|${nota(plan.precio ?: 0.0)}" +
                "|vend=${vendedor(f.comentario) ?: MT}" +
                "|creada=${(creada(f.comentario) ?: ahora).format(fechaPZ)}|de=mikroticket"

            val seg = plan.segundos ?: 0L
            var caduca = false
            val primerUso = primerUso(f.comentario)?.plusSeconds(desfaseRouter)
            when {
                // Pausado: el tiempo va como limit-uptime y, si vence por
                // calendario, el fin se cuenta desde el primer uso.
                plan.pausado -> {
                    if (seg > 0) cambios["limit-uptime"] = TiempoRos.tiempo(seg)
                    if (primerUso != null) {
                        val venceSeg = plan.venceSeg ?: 0L
                        if (venceSeg > 0) {
                            val fin = primerUso.plusSeconds(venceSeg)
                            // Zero seconds left counts as expired, so the ficha is disabled now
                            // instead of getting an end that has already passed.
                            if (Duration.between(ahora, fin).seconds <= 0) caduca = true
                            else cambios["comment"] = cambios["comment"] + finEscrito(fin)
                        }
                    }
                }
                // corrido: el fin se cuenta desde el primer uso
                primerUso != null && seg > 0 -> {
                    val fin = primerUso.plusSeconds(seg)
                    if (Duration.between(ahora, fin).seconds <= 0) caduca = true
                    else cambios["comment"] = cambios["comment"] + finEscrito(fin)
                }
                else -> Unit // sin tiempo o aún no la usaron: queda como está
            }
            if (caduca) { cambios["disabled"] = "yes"; agotadas++ }
            // Unlike the Mikhmon branch, a failure here is not caught and stops the whole run
            // halfway.
            api.comando("/ip/hotspot/user/set", cambios)
            pasadas++
        }
        val algunHorario = planPorPerfil.values.any {
            (it.segundos ?: 0L) > 0 && !it.pausado || (it.venceSeg ?: 0L) > 0
        }
        // el vencimiento se instala si algún plan corre o vence por calendario
        if (algunHorario) Vencimiento.instalar(api)
        pasos += "${pasadas} ${if (pasadas == 1) "ficha pasada" else "fichas pasadas"} a PinZona" +
                (if (agotadas > 0) " ($agotadas ya estaban vencidas y quedaron desactivadas)" else "") +
                (if (borradas > 0) " · $borradas viejas borradas" else "")

        // 4) sacar los scripts y tareas de MikroTicket
        avance("Quitando lo de ${r.sistemas}…")
        // The list is read again, not taken from the review, so tasks created since then are
        // removed too.
        lista("/system/scheduler/print").filter { (it["name"] ?: "").startsWith("mkt_sc") }.forEach {
            runCatching { api.comando("/system/scheduler/remove", mapOf(".id" to (it[".id"] ?: ""))) }
        }
        lista("/system/script/print").filter { (it["name"] ?: "").startsWith("mkt_sp") }.forEach {
            runCatching { api.comando("/system/script/remove", mapOf(".id" to (it[".id"] ?: ""))) }
        }
        if (r.tareas.isNotEmpty() || r.scripts.isNotEmpty())
            pasos += "Se quitaron ${n(r.tareas.size, "tarea", "tareas")} y ${n(r.scripts.size, "script", "scripts")} de MikroTicket"

        // 5) las tareas de Mikhmon se borran; sus ventas (scripts) no se tocan
        if (r.tareasMh.isNotEmpty()) {
            avance("Quitando las tareas de Mikhmon…")
            val borrar = r.tareasMh.toSet()
            var quitadas = 0
            // quitadas only goes up when remove succeeds, so the message shows what was really
            // removed.
            lista("/system/scheduler/print").filter { it["name"] in borrar }.forEach { t ->
                runCatching {
                    api.comando("/system/scheduler/remove", mapOf(".id" to (t[".id"] ?: "")))
                    quitadas++
                }
            }
            pasos += "Se ${if (quitadas == 1) "quitó 1 tarea" else "quitaron $quitadas tareas"} de Mikhmon" +
                    (if (r.ventasMh > 0) " (no se tocaron tus ventas guardadas de Mikhmon)" else "")
        }

        // 6) otro sistema de vencimiento (used/chk) que escribe en las
        //    fichas: sus tareas se apagan, no se borran. Si escribe desde
        //    afuera del router no se puede apagar aquí: se avisa.
        if (r.otroSistema.isNotEmpty()) {
            val apagar = r.otroSistema.toSet()
            // These are disabled, not deleted, so their owner can turn them back on.
            lista("/system/scheduler/print").filter { it["name"] in apagar }.forEach { t ->
                runCatching { api.comando("/system/scheduler/set",
                    mapOf(".id" to (t[".id"] ?: ""), "disabled" to "yes")) }
            }
            pasos += "Se apagó lo que escribía «used/chk» en tus fichas " +
                    "(${r.otroSistema.joinToString(", ")}); no se borró"
        } else if (r.otroAfuera) {
            pasos += "OJO: otro sistema escribe «used/chk» en ${r.fichasChk} fichas " +
                    "desde afuera del router. Apágalo: puede borrar las fechas de " +
                    "vencimiento de PinZona"
        }

        // 7) perfiles MikroTicket que ya no los usa ningún usuario
        val enUso = lista("/ip/hotspot/user/print").mapNotNull { it["profile"] }.toSet()
        var perfilesQuitados = 0
        // Mikhmon profiles are never removed here, because their plans were rebuilt on the same
        // profile.
        r.planes.filter { it.sistema == MT && it.perfil !in enUso }.forEach { p ->
            runCatching {
                api.comando("/ip/hotspot/user/profile/remove", mapOf(".id" to p.id))
                perfilesQuitados++
            }
        }
        if (perfilesQuitados > 0)
            pasos += "Se ${if (perfilesQuitados == 1) "quitó 1 plan viejo" else "quitaron $perfilesQuitados planes viejos"} de MikroTicket"

        // 8) el log que dejaba su script
        lista("/file/print").filter { (it["name"] ?: "").endsWith("mkt_log.txt") }.forEach {
            runCatching { api.comando("/file/remove", mapOf(".id" to (it[".id"] ?: ""))) }
        }

        // 9) el hotspot apagado vuelve a prenderse y el de MikroTicket se apaga
        val mtServer = r.servidorMt; val apagado = r.servidorApagado
        // Nothing is switched unless both servers were found, so the network is never left without
        // a hotspot.
        if (mtServer != null && apagado != null) {
            val hotspots = lista("/ip/hotspot/print")
            hotspots.firstOrNull { it["name"] == mtServer }
                ?.let { api.comando("/ip/hotspot/set", mapOf(".id" to (it[".id"] ?: ""), "disabled" to "yes")) }
            hotspots.firstOrNull { it["name"] == apagado }
                ?.let { api.comando("/ip/hotspot/set", mapOf(".id" to (it[".id"] ?: ""), "disabled" to "no")) }
            pasos += "Se volvió a prender tu hotspot \"$apagado\" y se apagó el de MikroTicket"
        }

        // 10) con el portal de PinZona, las fichas pasadas entran solo con el
        //     código: clave vacía y "|sc=1" si el portal acepta entrar sin
        //     clave, si no la clave es el mismo código.
        val portal = Portal(api)
        if (portal.usaPortalPinZona()) {
            val sinClave = portal.aceptaSinClave()
            // A Mikhmon ficha with its own password ("|pw=") keeps it.
            val pasadas = lista("/ip/hotspot/user/print").filter {
                val c = it["comment"] ?: ""
                "|de=mikroticket" in c || ("|de=mikhmon" in c && "|pw=" !in c)
            }
            pasadas.forEach { f ->
                val comentario = f["comment"] ?: ""
                runCatching { api.comando("/ip/hotspot/user/set", mapOf(".id" to (f[".id"] ?: ""),
                    "password" to (if (sinClave) "" else (f["name"] ?: "")),
                    "comment" to if (sinClave && "|sc=1" !in comentario) "$comentario|sc=1"
                    else comentario)) }
            }
            if (pasadas.isNotEmpty())
                pasos += "Las fichas de ${r.sistemas} ahora entran solo con el código " +
                        "(como las de PinZona)"
        }

        // 11) el usuario de soporte de PinZona
        if (soporte != null) {
            avance("Dejando el usuario de soporte…")
            runCatching { UsuarioSoporte.crear(api, soporte) }
                .onSuccess { pasos += "Se dejó el usuario de soporte de PinZona (para poder ayudarte si algo falla)" }
                .onFailure { pasos += "No se pudo dejar el usuario de soporte de PinZona (${it.message})" }
        }

        // No backup is made here; the caller calls [respaldar] on its own.
        return Resultado(pasos, respaldo = null)
    }

    private fun n(k: Int, uno: String, varios: String) = "$k ${if (k == 1) uno else varios}"

    /** Marca de fin para el comentario: segundos epoch tomando la hora como UTC. */
    private fun finEscrito(fin: LocalDateTime): String {
        // The wall-clock time is written as if it were UTC, so the number is the router's local
        // time shown as epoch seconds, not a real instant.
        return "|pzfin=" + fin.toEpochSecond(ZoneOffset.UTC)
    }

    /** El gmt-offset del router, en segundos. */
    private fun leerDesfase(): Long = runCatching {
        desfase(api.comando("/system/clock/print").first()["gmt-offset"])
    }.getOrDefault(0L)

    /** La fecha y hora que marca el reloj del router. */
    private fun relojRouter(): LocalDateTime? = runCatching {
        val c = api.comando("/system/clock/print").first()
        fecha("${c["date"]} ${c["time"]}")
    }.getOrNull()

    // ─── Parseo ─────────────────────────────────────────────────────────────

    private fun minutosIdle(t: String?): Int {
        val s = t?.takeIf { it != "none" } ?: return 0
        return (intervalo(s) ?: 0L).let { (it / 60).toInt() }
    }

    companion object {
        const val RESPALDO = "pz-antes-de-mikroticket"

        /** Marcas internas de cada sistema. */
        const val MT = "MikroTicket"
        const val MH = "Mikhmon"

        /** Lee los datos que Mikhmon guarda en el on-login de un perfil. */
        fun leerMikhmon(onLogin: String?): Map<String, String>? {
            // Only a line that starts with `:put (",` followed by six comma fields counts. Field 5
            // is matched but not kept.
            val r = Regex("^\\s*:put \\(\"\\s*,([^,\"]*),([^,\"]*),([^,\"]*),([^,\"]*),([^,\"]*),([^,\"]*)")
                .find(onLogin.orEmpty()) ?: return null
            return mapOf(
                "modo" to r.groupValues[1].trim(),
                "precio" to r.groupValues[2].trim(),
                "validez" to r.groupValues[3].trim(),
                "venta" to r.groupValues[4].trim(),
                "bloqueo" to r.groupValues[6].trim(),
            )
        }

        /**
         * Pasa un intervalo a segundos: compacto (`10m`, `4w2d23h10m`) o con
         * reloj (`30d 00:00:00`, `1d01:00:00`).
         */
        fun intervalo(t: String?): Long? {
            val s = t?.trim()?.lowercase()?.replace(" ", "")?.ifBlank { null }
                ?.takeIf { it != "0" && it != "none" } ?: return null
            if (s.matches(Regex("^(\\d+[wdhms])+$"))) {
                // Compact form: "4w2d23h10m" = 4×604800 + 2×86400 + 23×3600 + 10×60 = 2588400
                // seconds. A total of 0 gives null, the same as "no time".
                return Regex("(\\d+)([wdhms])").findAll(s).sumOf {
                    it.groupValues[1].toLong() * when (it.groupValues[2]) {
                        "w" -> 604_800L; "d" -> 86_400L; "h" -> 3_600L; "m" -> 60L; else -> 1L
                    }
                }.takeIf { it > 0 }
            }
            // Rewrites "1d01:00:00" as "1d 01:00:00" so [segundos] can split off the days;
            // "30d00:00:00" gives 30 × 86400 = 2592000.
            return segundos(s.replace(Regex("^(\\d+)d(?=\\d)"), "$1d "))
        }

        /** Ficha de Mikhmon sin usar: su comentario empieza con vc- o up-. */
        fun sinUsarMh(comentario: String) =
            comentario.startsWith("vc-") || comentario.startsWith("up-")

        /** Fecha de vencimiento anotada por Mikhmon al principio del comentario. */
        fun venceMh(comentario: String): LocalDateTime? =
            if (sinUsarMh(comentario)) null
            else fecha(comentario.substringBefore('|').trim())

        /** "vc-xxxx-MM.dd.yy…" → cuándo se creó. */
        fun creadaMh(comentario: String): LocalDateTime? {
            // The date in the code is month.day.two-digit-year: "vc-ab-11.12.24" is 12 Nov 2024. A
            // day or month out of range gives null, not an error.
            val m = Regex("^(?:vc|up)-[^-]*-(\\d{1,2})\\.(\\d{1,2})\\.(\\d{2})")
                .find(comentario) ?: return null
            return runCatching {
                LocalDateTime.of(2000 + m.groupValues[3].toInt(),
                    m.groupValues[1].toInt(), m.groupValues[2].toInt(), 0, 0)
            }.getOrNull()
        }

        /** Las marcas que MikroTicket pone en el nombre del perfil. */
        private val CLAVES = listOf("se", "co", "pr", "lu", "lp", "ut", "bt", "kt", "nu", "np", "tp", "vl")

        /** Parte el nombre del perfil en sus marcas `-xx:valor`. */
        fun leerPerfil(nombre: String): Map<String, String> {
            if (!nombre.startsWith("profile_")) return emptyMap()
            val out = linkedMapOf<String, String>()
            val re = Regex("-(${CLAVES.joinToString("|")}):")
            val marcas = re.findAll(nombre).toList()
            // The display name is what sits between "profile_" and the first mark, minus its last
            // 8 characters; for "profile_Dia12345678-ut:1d" that gives "Dia". A name shorter than
            // 8 characters before the first mark makes substring throw.
            out["nombre"] = nombre.removePrefix("profile_").substring(0, (marcas.firstOrNull()?.range?.first ?: nombre.length) - 8)
            marcas.forEachIndexed { i, m ->
                val fin = marcas.getOrNull(i + 1)?.range?.first ?: nombre.length
                out[m.groupValues[1]] = nombre.substring(m.range.last + 1, fin)
            }
            return out
        }

        private val MESES = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

        /** "0d 05:00:00" / "1d01:00:00" / "00:30:00" → segundos. */
        fun segundos(t: String?): Long? {
            // Dashes become spaces, so "1d-05:00:00" reads like "1d 05:00:00". The literal text
            // "null" counts as no value.
            val s = t?.trim()?.replace('-', ' ')?.ifBlank { null }?.takeIf { it != "null" } ?: return null
            var total = 0L; var rest = s
            Regex("^(\\d+)d\\s*").find(rest)?.let { total += it.groupValues[1].toLong() * 86400; rest = rest.substring(it.range.last + 1) }
            // A part that is not a number counts as 0 instead of failing the whole value, so
            // "aa:30" still gives 30 minutes.
            val p = rest.split(":").map { it.trim().toLongOrNull() ?: 0 }
            if (rest.isNotBlank()) when (p.size) {
                1 -> total += p[0]
                // Two parts are read as hours and minutes, not minutes and seconds: "01:30" is
                // 5400.
                2 -> total += p[0] * 3600 + p[1] * 60
                3 -> total += p[0] * 3600 + p[1] * 60 + p[2]
            }
            // Zero or a blank value gives null, so callers treat "0d 00:00:00" as "no limit".
            return total.takeIf { it > 0 }
        }

        /** gmt-offset de RouterOS ("-04:00" o entero) → segundos. */
        fun desfase(t: String?): Long {
            val s = t?.trim() ?: return 0
            Regex("^([+-])?(\\d{1,2}):(\\d{2})").find(s)?.let { m ->
                val d = m.groupValues[2].toLong() * 3600 + m.groupValues[3].toLong() * 60
                return if (m.groupValues[1] == "-") -d else d
            }
            // el gmt-offset de RouterOS puede llegar como entero de 32 bits con
            // signo en complemento a dos: 4294952896 son -14400, o sea -4h
            val n = s.toLongOrNull() ?: return 0
            // RouterOS can report a negative offset as an unsigned 32-bit number: 4294952896 −
            // 4294967296 = −14400, that is −4 hours. Values up to Int.MAX_VALUE are taken as they
            // are.
            return if (n > Int.MAX_VALUE) n - (1L shl 32) else n
        }

        /** "2024-11-12 06:00:00" o "nov/12/2024 06:00:00" → LocalDateTime. */
        fun fecha(t: String?): LocalDateTime? {
            val s = t?.trim()?.takeIf { it.length >= 10 } ?: return null
            // ISO form first. Only the first 19 characters are parsed, so anything after the
            // seconds is dropped.
            return runCatching { LocalDateTime.parse(s.take(19).replace(' ', 'T')) }.getOrNull()
                ?: runCatching {
                    val (f, h) = s.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "00:00:00" } }
                    val (mes, dia, anio) = f.split('/')
                    // RouterOS form "nov/12/2024 06:00:00". An unknown month gives indexOf −1, so
                    // the month becomes 0 and LocalDateTime.of throws, which runCatching turns
                    // into null.
                    LocalDateTime.of(anio.toInt(), MESES.indexOf(mes.lowercase().take(3)) + 1, dia.toInt(), 0, 0)
                        .plusSeconds(h.split(':').map { it.toLong() }
                            .let { it[0] * 3600 + it[1] * 60 + it.getOrElse(2) { 0 } })
                }.getOrNull()
        }

        // ─── comentario de las fichas de MikroTicket ────────────────────────

        /** El primer uso de la ficha (`-da:`). */
        fun primerUso(comentario: String): LocalDateTime? =
            Regex("-da:(.+?)(?:-mc:|$)").find(comentario)?.groupValues?.get(1)?.let(::fecha)

        /** Quién la vendió (`-em:`). */
        fun vendedor(comentario: String): String? =
            Regex("-em:(.*?)(?:-da:|$)").find(comentario)?.groupValues?.get(1)?.trim()?.ifBlank { null }

        /** Cuándo la crearon (`-dc:`). */
        fun creada(comentario: String): LocalDateTime? =
            Regex("-dc:(.+?)(?:-ot:|-em:|-da:|$)").find(comentario)?.groupValues?.get(1)?.let(::fecha)
    }
}
