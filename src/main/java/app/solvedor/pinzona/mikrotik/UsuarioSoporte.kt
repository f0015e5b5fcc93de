package app.solvedor.pinzona.mikrotik

/**
 * El usuario de soporte del addon en el router: un grupo con política
 * acotada y un usuario amarrado a las direcciones de origen indicadas.
 */
object UsuarioSoporte {

    /**
     * @param politica políticas del grupo, separadas por coma.
     * @param direccion direcciones (CIDR) desde las que puede entrar.
     */
    data class Datos(
        val usuario: String,
        val grupo: String,
        val politica: String,
        val direccion: String,
        val clave: String,
    ) {
        // La clave no aparece en el texto, para que no llegue a los logs.
        override fun toString() =
            "Datos(usuario=$usuario, grupo=$grupo, politica=$politica, direccion=$direccion, clave=***)"
    }

    private val nombreOk = Regex("^[a-z0-9-]{3,30}$")
    /**
     * The "!" lets a policy be negated, such as "!policy".
     */
    private val politicaOk = Regex("^[a-z!,-]{3,300}$")
    /**
     * Zero length is allowed, so an empty address passes validation and is written as is.
     */
    private val direccionOk = Regex("^[0-9./,]{0,100}$")

    /** Validación local: evita escribir basura en el router y también evita
     *  que un nombre raro rompa las consultas `name=…` de los comandos. */
    fun valido(d: Datos): Boolean =
        nombreOk.matches(d.usuario) && nombreOk.matches(d.grupo) &&
            politicaOk.matches(d.politica) && direccionOk.matches(d.direccion) &&
            d.clave.length >= 8 &&
            d.usuario != "admin" && d.usuario != "pinzona" // nunca tocar cuentas ajenas al addon

    /**
     * Crea (o pone al día) el usuario de soporte del addon: grupo acotado +
     * usuario amarrado a su dirección. Busca por nombre antes de agregar
     * para no duplicar. NUNCA toca otros usuarios del router.
     */
    fun crear(api: RouterOsApi, d: Datos): String {
        // Invalid data throws IllegalArgumentException before any command reaches the router, so
        // nothing is half written.
        require(valido(d)) { "Los datos del usuario de soporte no son válidos." }

        // 1) grupo acotado
        val grupoCasa = api.comando("/user/group/print", consulta = listOf("name=${d.grupo}")).firstOrNull()
        if (grupoCasa == null) {
            api.agregar("/user/group/add", mapOf(
                "name" to d.grupo, "policy" to d.politica,
                "comment" to "PinZona: soporte",
            ))
        } else {
            // Missing ".id" becomes an empty string and the set is still sent; the router decides
            // what an empty id means.
            val id = grupoCasa[".id"].orEmpty()
            api.comando("/user/group/set", mapOf(".id" to id, "policy" to d.politica))
        }

        // 2) usuario amarrado a su dirección
        val usuarioCasa = api.comando("/user/print", consulta = listOf("name=${d.usuario}")).firstOrNull()
        // The same fields go to add and set, so an update also re-enables the user and resets its
        // password, address and comment.
        val campos = mapOf(
            "group" to d.grupo,
            "password" to d.clave,
            "address" to d.direccion,
            "disabled" to "no",
            "comment" to "PinZona: soporte (Andrés y su técnico)",
        )
        if (usuarioCasa == null) {
            api.agregar("/user/add", mapOf("name" to d.usuario) + campos)
        } else {
            val id = usuarioCasa[".id"].orEmpty()
            api.comando("/user/set", mapOf(".id" to id) + campos)
        }

        // usuarioCasa was read before the add, so null here means the user was just created.
        return if (usuarioCasa == null) "Usuario de soporte de PinZona creado."
        else "Usuario de soporte de PinZona puesto al día."
    }

    /**
     * ¿Existe el usuario de soporte del addon en el router?
     *
     * null = no se pudo leer el router.
     */
    fun existe(api: RouterOsApi, usuario: String = "pz-soporte"): Boolean? =
        runCatching {
            // Reads every user and compares names locally; any failure gives null, unlike tiene,
            // which gives false.
            api.comando("/user/print", mapOf(".proplist" to "name"))
                .any { it["name"] == usuario }
        }.getOrNull()

    /** ¿Está el usuario del addon? Tolerante a fallos de lectura: si no se
     *  puede leer, responde false. */
    fun tiene(api: RouterOsApi, usuario: String = "pz-soporte"): Boolean =
        runCatching { api.comando("/user/print", consulta = listOf("name=$usuario")).isNotEmpty() }.getOrDefault(false)

    /**
     * ¿Coincide el usuario de soporte con lo esperado? [winbox] dice si la
     * política del grupo debe incluir "winbox" y [soloTunel] si la dirección
     * del usuario debe estar amarrada a 10.88.0.1.
     *
     * null = no se pudo leer el router.
     */
    fun alDia(
        api: RouterOsApi,
        winbox: Boolean,
        soloTunel: Boolean,
        usuario: String = "pz-soporte",
        grupo: String = "pz-soporte",
    ): Boolean? = runCatching {
        // Sin el grupo, o sin "!policy" en su política, no está al día.
        val grupoCasa = api.comando("/user/group/print", consulta = listOf("name=$grupo")).firstOrNull()
            ?: return@runCatching false
        // Entries are trimmed, so "read, winbox" and "read,winbox" give the same list; a missing
        // policy gives a single empty entry.
        val politica = grupoCasa["policy"].orEmpty()
            .split(',').map { it.trim() }
        val conWinbox = "winbox" in politica
        // Only presence of "!policy" is checked; it stays a separate item after the split, so a
        // plain "policy" entry does not satisfy this test.
        val negadoBasico = "!policy" in politica
        if (!negadoBasico) return@runCatching false

        val usuarioCasa = api.comando("/user/print", consulta = listOf("name=$usuario")).firstOrNull()
            ?: return@runCatching false
        val direccion = usuarioCasa["address"].orEmpty()
        val amarradoAVpn = direccion.contains("10.88.0.1")

        // Both flags must match exactly: an extra "winbox", or a binding that was not asked for,
        // also counts as out of date.
        conWinbox == winbox && amarradoAVpn == soloTunel
    }.getOrNull()
}
