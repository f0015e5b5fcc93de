package app.solvedor.pinzona.mikrotik

import java.security.SecureRandom

class Hotspot(private val api: RouterOsApi) {
    fun info(): InfoRouter {
        val id = api.comando("/system/identity/print").firstOrNull().orEmpty()
        val r = api.comando("/system/resource/print").firstOrNull().orEmpty()
        val reloj = api.comando("/system/clock/print").firstOrNull().orEmpty()
        // Missing or non-numeric values count as 0 bytes. The value is truncated to whole MiB, so
        // 1,572,864 bytes gives 1.
        val mb: (String) -> Int = { (r[it]?.toLongOrNull() ?: 0L).div(1024 * 1024).toInt() }
        return InfoRouter(
            identidad = id["name"].orEmpty(),
            modelo = r["board-name"].orEmpty(),
            version = r["version"].orEmpty(),
            cpu = r["cpu-load"]?.toIntOrNull() ?: 0,
            memLibreMb = mb("free-memory"),
            memTotalMb = mb("total-memory"),
            encendido = r["uptime"].orEmpty(),
            hora = (reloj["date"].orEmpty() + " " + reloj["time"].orEmpty()).trim(),
            zona = reloj["time-zone-name"].orEmpty()
        )
    }

    fun servidores() = api.comando("/ip/hotspot/print").map {
        ServidorHotspot(
            it["name"].orEmpty(), it["interface"].orEmpty(), it["profile"].orEmpty(),
            it["disabled"] == "true"
        )
    }

    fun perfiles() = api.comando("/ip/hotspot/user/profile/print").map {
        PerfilHotspot(
            it[".id"].orEmpty(), it["name"].orEmpty(), it["rate-limit"].orEmpty(),
            it["shared-users"].orEmpty(), it["on-login"].orEmpty(), it["idle-timeout"].orEmpty()
        )
    }

    fun usuarios() = api.comando("/ip/hotspot/user/print").map {
        UsuarioHotspot(
            it[".id"].orEmpty(), it["name"].orEmpty(), it["profile"].orEmpty(),
            it["limit-uptime"].orEmpty(), it["uptime"].orEmpty(), it["comment"].orEmpty(),
            it["disabled"] == "true"
        )
    }

    /**
     * Nombres amigables por MAC, tomados de los leases del DHCP server: su `comment` o, si no
     * tiene, su `host-name`. Si la consulta falla devuelve un mapa vacío.
     */
    fun nombresEquipos(): Map<String, String> = runCatching {
        api.comando(
            "/ip/dhcp-server/lease/print",
            mapOf(".proplist" to "mac-address,host-name,comment")
        ).mapNotNull { l ->
            val nombre = l["comment"].orEmpty().ifBlank { l["host-name"].orEmpty() }
            // MAC keys are upper-cased so lookups match however the router spells them. If two
            // leases share a MAC, the later one wins in `toMap`. Leases with neither a comment nor
            // a host name are left out.
            if (nombre.isBlank()) null else l["mac-address"].orEmpty().uppercase() to nombre
        }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * Velocidad actual (tx, rx) de la interfaz del primer hotspot activo, en bits por segundo.
     * `once` = una lectura puntual.
     */
    fun trafico(): Pair<Long, Long>? = runCatching {
        val iface = api.comando("/ip/hotspot/print")
            .firstOrNull { it["disabled"] != "true" }?.get("interface") ?: return null
        val m = api.comando("/interface/monitor-traffic", mapOf("interface" to iface, "once" to ""))
            .firstOrNull() ?: return null
        (m["tx-bits-per-second"]?.toLongOrNull() ?: 0L) to (m["rx-bits-per-second"]?.toLongOrNull() ?: 0L)
    }.getOrNull()

    fun activos() = api.comando("/ip/hotspot/active/print").map {
        Activo(
            it["user"].orEmpty(), it["address"].orEmpty(), it["mac-address"].orEmpty(),
            it["uptime"].orEmpty(), it["session-time-left"].orEmpty(),
            it["bytes-in"]?.toLongOrNull() ?: 0L, it["bytes-out"]?.toLongOrNull() ?: 0L
        )
    }

    /** Crea UN usuario hotspot con los datos de [datosFicha]. Devuelve el `.id`. */
    fun crearFicha(codigo: String, perfil: String, minutosUso: Int?, comentario: String,
                   servidor: String = "all", sinClave: Boolean = false): String =
        api.agregar("/ip/hotspot/user/add", datosFicha(codigo, perfil, minutosUso, comentario, servidor, sinClave))

    /**
     * Datos de una ficha nueva, en forma de parámetros para `/user/add`.
     *  - [sinClave]: crea el usuario SIN `password` (sin clave).
     *  - [clave]: si no es nula, pin mode — usa esa clave (usuario y clave distintos).
     */
    fun datosFicha(codigo: String, perfil: String, minutosUso: Int?, comentario: String,
                   servidor: String = "all", sinClave: Boolean = false, clave: String? = null): Map<String, String> {
        val p = mutableMapOf(
            "name" to codigo, "profile" to perfil,
            "server" to servidor, "comment" to comentario
        )
        when {
            // An explicit `clave` takes priority over `sinClave`. Even with `sinClave` true, a
            // non-null `clave` still sets a password.
            clave != null -> p["password"] = clave        // pin mode: usuario ≠ clave
            !sinClave -> p["password"] = codigo           // código = usuario = clave
            // sinClave: no se envía password -> usuario sin clave
        }
        // When `minutosUso` is null, no `limit-uptime` is sent, so the user gets no uptime limit
        // of its own.
        if (minutosUso != null) p["limit-uptime"] = tiempoRouterOs(minutosUso)
        return p
    }

    /**
     * Crea VARIAS fichas en un solo viaje (`/user/add` como tandas de [RouterOsApi.varios]).
     * Devuelve un resultado por ficha.
     */
    fun crearFichas(datos: List<Map<String, String>>): List<Result<String>> =
        api.varios(datos.map { "/ip/hotspot/user/add" to it })

    /**
     * Quita los IDs [ids] de [ruta] en tandas. Con `.id` el /remove acepta varios separados por
     * coma ("*1,*2,*3"), así que se mandan tandas de 100.
     * Si una tanda falla (un ID ya no existe, etc.), se cae a uno a uno para no perder el resto.
     * Avisa el progreso TOTAL con [alAvanzar].
     */
    private fun quitarIds(ruta: String, ids: List<String>, alAvanzar: (Int) -> Unit = {}) {
        var hechas = 0
        // Blank IDs are dropped before batching, so an empty `.id` is never sent. Each batch holds
        // at most 100 IDs; for example, 250 IDs go out as batches of 100, 100 and 50.
        for (t in ids.filter { it.isNotBlank() }.chunked(100)) {
            runCatching {
                api.comando(ruta, mapOf(".id" to t.joinToString(",")))
            }.onFailure {
                // When the combined remove fails, each ID in that batch is retried on its own and
                // every single failure is ignored. One stale ID therefore costs only itself, and
                // the batch still counts as done.
                for (id in t) runCatching { api.comando(ruta, mapOf(".id" to id)) }
            }
            // Progress adds up across batches, so the callback gets the running total (100, 200,
            // 250) and not the size of each batch.
            alAvanzar(t.size.let { hechas += it; hechas })
        }
    }

    fun borrarFicha(id: String) { api.comando("/ip/hotspot/user/remove", mapOf(".id" to id)) }

    /**
     * Borra en bloque a los usuarios [codigos]: primero quita sus sesiones activas, cookies y
     * schedulers `pz-`, y luego quita los usuarios en tandas. Avisa el progreso (hechos, total en
     * fase de usuarios) con [alAvanzar].
     */
    fun borrarFichas(codigos: Collection<String>, alAvanzar: (Int, Int) -> Unit = { _, _ -> }) {
        val set = codigos.toSet()
        if (set.isEmpty()) return
        // 1) cortar sesiones, cookies y schedulers de estos usuarios
        val activos = api.comando("/ip/hotspot/active/print").filter { it["user"] in set }
        // Active sessions are removed first and, unlike the cookie and scheduler steps, not inside
        // runCatching. A failure here aborts the call before any user is touched.
        quitarIds("/ip/hotspot/active/remove", activos.map { it[".id"].orEmpty() })
        // Cookie and scheduler cleanup failures are swallowed so that user removal still runs.
        runCatching {
            val cookies = api.comando("/ip/hotspot/cookie/print").filter { it["user"] in set }
            quitarIds("/ip/hotspot/cookie/remove", cookies.map { it[".id"].orEmpty() })
        }
        runCatching {
            val sched = api.comando("/system/scheduler/print")
                .filter { (it["name"].orEmpty()).startsWith("pz-") && it["name"].orEmpty().removePrefix("pz-") in set }
            quitarIds("/system/scheduler/remove", sched.map { it[".id"].orEmpty() })
        }
        // 2) quitar los usuarios (en tandas, avisando el avance real)
        val usuarios = api.comando("/ip/hotspot/user/print", mapOf(".proplist" to ".id,name"))
            .filter { it["name"] in set }
        // A zero report is sent first so the caller knows the total before any batch finishes.
        alAvanzar(0, usuarios.size)
        quitarIds("/ip/hotspot/user/remove", usuarios.map { it[".id"].orEmpty() }) { hechas ->
            alAvanzar(hechas, usuarios.size)
        }
    }

    /** Borra el perfil [nombre], si existe. */
    fun borrarPlan(nombre: String) {
        // If no profile has that name, the call returns quietly without removing anything.
        val p = api.comando("/ip/hotspot/user/profile/print", emptyMap(), listOf("name=$nombre")).firstOrNull() ?: return
        api.comando("/ip/hotspot/user/profile/remove", mapOf(".id" to p[".id"].orEmpty()))
    }

    /**
     * Crea (o actualiza) un perfil hotspot con sus parámetros, y deja en el `on-login` la línea
     * de metadatos `# PZ|v1|...` (vigencia o por uso). Devuelve el `.id` del perfil.
     */
    fun crearPlan(nombre: String, minutos: Int, vigencia: Boolean, precioUsd: Double,
                  bajadaMb: Int, subidaMb: Int, equipos: Int): String {
        val meta = "# PZ|v1|tipo=${if (vigencia) "vigencia" else "uso"}|min=$minutos|usd=$precioUsd"
        val p = mapOf(
            "name" to nombre,
            "rate-limit" to "${subidaMb}M/${bajadaMb}M",   // upload/download en Mb/s
            "shared-users" to equipos.toString(),
            "on-login" to meta
        )
        // The profile is looked up by name. If it exists it is updated in place and keeps its
        // `.id`, otherwise it is created.
        val existe = api.comando("/ip/hotspot/user/profile/print", emptyMap(), listOf("name=$nombre")).firstOrNull()
        return if (existe != null) {
            api.comando("/ip/hotspot/user/profile/set", p + (".id" to existe[".id"].orEmpty()))
            existe[".id"].orEmpty()
        } else api.agregar("/ip/hotspot/user/profile/add", p)
    }

    /**
     * Crea (o, si [original] difiere, RENOMBRA y actualiza) un perfil hotspot con la configuración
     * avanzada, y deja en el `on-login` la línea de metadatos `# PZ|v2|...`.
     *
     * - [rateLimit]: string completo de `rate-limit` (p. ej. "20M/10M").
     * - [segundos]: duración del plan en segundos; [corrido] true = tiempo corrido, false = pausado.
     * - [idleMin]: 0 = idle-timeout "none"; si > 0 mete inactividad de [idleMin] minutos.
     * - [monto] + [mon]: precio y moneda guardados en la metadata; [enBs] da la moneda por defecto.
     * - [prefijo], [largo], [soloNumeros]: plantilla de los códigos que generará ESTE perfil.
     * - [datosBytes]: límite de datos (bytes), guardado en la metadata.
     * - [venceSeg]: vencimiento en segundos, solo se anota en planes pausados.
     * - [scriptCorrido]: si no es vacío, se agrega al on-login tras la línea `# PZ|`.
     * - [original]: si NO es nulo, se localiza el perfil por [original] (y si no, por [nombre]) y se
     *   le aplican los datos en lugar de crear uno nuevo. Devuelve el `.id`.
     */
    fun guardarPlan(nombre: String, rateLimit: String, equipos: Int, idleMin: Int, macCookie: Boolean,
                    segundos: Long, corrido: Boolean, monto: Double, enBs: Boolean,
                    prefijo: String, largo: Int, soloNumeros: Boolean, datosBytes: Long,
                    scriptCorrido: String = "", original: String? = null, venceSeg: Long = 0L,
                    mon: String = if (enBs) "bs" else "usd", conClave: Boolean = false): String {
        // `vence` is written only for paused plans with a positive value. `clave=1` appears only
        // when `conClave` is true.
        val meta = "# PZ|v2|tipo=${if (corrido) "corrido" else "pausado"}|seg=$segundos|monto=$monto" +
            "|mon=$mon|pre=$prefijo|largo=$largo|num=${if (soloNumeros) 1 else 0}|datos=$datosBytes" +
            (if (!corrido && venceSeg > 0) "|vence=$venceSeg" else "") +
            (if (conClave) "|clave=1" else "")
        val p = mapOf(
            "name" to nombre,
            "rate-limit" to rateLimit,
            "shared-users" to equipos.toString(),
            "idle-timeout" to if (idleMin > 0) "${idleMin}m" else "none",
            "add-mac-cookie" to if (macCookie) "yes" else "no",
            "on-login" to if (scriptCorrido.isNotBlank()) "$meta\n$scriptCorrido" else meta
        )
        // Si se editó, localizar por el nombre ORIGINAL; si no aparece, por el destino.
        val existe = api.comando("/ip/hotspot/user/profile/print", emptyMap(), listOf("name=${original ?: nombre}")).firstOrNull()
            ?: api.comando("/ip/hotspot/user/profile/print", emptyMap(), listOf("name=$nombre")).firstOrNull()
        return if (existe != null) {
            api.comando("/ip/hotspot/user/profile/set", p + (".id" to existe[".id"].orEmpty()))
            existe[".id"].orEmpty()
        } else api.agregar("/ip/hotspot/user/profile/add", p)
    }

    /** Lee la línea `# PZ|...` del on-login de [perfil] y devuelve sus pares clave/valor, o null. */
    fun datosPlan(perfil: String): Map<String, String>? {
        val p = api.comando("/ip/hotspot/user/profile/print", emptyMap(), listOf("name=$perfil")).firstOrNull() ?: return null
        val onLogin = p["on-login"] ?: return null
        // Only the first line that starts with "# PZ|" is parsed. Any script lines after it are
        // ignored.
        val linea = onLogin.lineSequence().firstOrNull { it.startsWith("# PZ|") } ?: return null
        return linea.removePrefix("# PZ|").split('|').mapNotNull {
            // Pieces with no '=' or with an empty key are dropped. A value may itself contain '=',
            // since the split is at the first one. For example, "a=b=c" becomes "a" to "b=c".
            val i = it.indexOf('='); if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
        }.toMap()
    }

    companion object {
        // Azar criptográficamente seguro para los códigos de ficha.
        private val azar = SecureRandom()

        /**
         * Código de ficha aleatorio de [largo] caracteres. [soloNumeros] genera solo dígitos;
         * si no, usa un alfabeto sin caracteres ambiguos (0/O, 1/I).
         */
        fun generarCodigo(largo: Int = 8, soloNumeros: Boolean = true): String {
            val s = if (soloNumeros) "0123456789" else "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
            return buildString {
                // el primer carácter nunca es el primero del alfabeto (sin cero inicial)
                append(s[1 + azar.nextInt(s.length - 1)])
                // With `largo` of 0 or less, repeat runs no times and the result is still one
                // character long.
                repeat(largo - 1) { append(s[azar.nextInt(s.length)]) }
            }
        }

        /**
         * Convierte minutos a formato de tiempo RouterOS: "1h30m", "2d", etc.
         */
        fun tiempoRouterOs(min: Int): String {
            val sb = StringBuilder()
            // Example: 1530 minutes gives d=1, h=1, m=30, which becomes "1d1h30m". A value of 0
            // gives "0m" because of the empty-builder check below.
            val d = min / (60 * 24); val h = (min % (60 * 24)) / 60; val m = min % 60
            if (d > 0) sb.append("${d}d")
            if (h > 0) sb.append("${h}h")
            // The minutes are written when non-zero or when nothing else was written, so the
            // result is never empty. For example, 120 gives "2h" and not "2h0m".
            if (m > 0 || sb.isEmpty()) sb.append("${m}m")
            return sb.toString()
        }

        /** Comentario PZ| de la ficha. */
        fun comentario(plan: String, precioUsd: Double, vendedor: String, fecha: String) =
            "PZ|plan=$plan|usd=$precioUsd|vend=$vendedor|creada=$fecha"
    }
}
