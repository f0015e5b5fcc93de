package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import java.time.LocalDate

/**
 * Clientes MENSUALES: usuarios del hotspot con fecha de corte.
 *
 * Se cortan en cuanto vencen y se prenden al pagar.
 *
 * De dónde sale la fecha: se guarda en el COMENTARIO del usuario del
 * router (PZ-MES|nombre=...|tel=...|vence=AAAA-MM-DD|monto=20.00).
 *
 * Quién corta: el propio router, con un scheduler que corre el guión
 * todos los días a las 00:10 (tarea "pz-mensuales"). Desde el teléfono
 * también se puede revisar en el acto con [revisarYa].
 */
object Mensuales {

    /** Marca con la que identificamos los mensuales (prefijo del comentario). */
    const val MARCA = "PZ-MES"
    const val TAREA = "pz-mensuales"

    /**
     * Guión del router: recorre todos los usuarios mensuales,
     * deshabilita a quien ya venció y le bota la sesión activa.
     * Si la fecha del router viene en el formato viejo (mes en letras),
     * la pasa a AAAA-MM-DD antes de comparar.
     */
    val GUION = ":local d [/system clock get date]; " +
        ":if ([:pick \$d 4 5] != \"-\") do={ " +
        ":local m ([:find \"janfebmaraprmayjunjulaugsepoctnovdec\" [:pick \$d 0 3] -1] / 3 + 1); " +
        ":if (\$m < 10) do={ :set m (\"0\" . \$m) }; " +
        ":set d ([:pick \$d 7 11] . \"-\" . \$m . \"-\" . [:pick \$d 4 6]) }; " +
        ":foreach u in=[/ip hotspot user find where comment~\"^$MARCA\"] do={ " +
        ":local c [/ip hotspot user get \$u comment]; " +
        ":local i [:find \$c \"vence=\"]; " +
        ":if ([:typeof \$i] = \"num\") do={ " +
        ":local v [:pick \$c (\$i + 6) (\$i + 16)]; " +
        ":if (\$d > \$v) do={ /ip hotspot user set \$u disabled=yes; " +
        ":do { /ip hotspot active remove [find user=[/ip hotspot user get \$u name]] } on-error={} } } }"

    /** Un mensual tal como lo ve el dueño (datos ya leídos del comentario). */
    data class Cliente(
        val id: String,
        val usuario: String,
        val clave: String,
        val plan: String,
        val nombre: String,
        val telefono: String,
        val vence: LocalDate?,     // null si el comentario se ensució
        val monto: Double,
        val cortado: Boolean,
    ) {
        /** Días que faltan (negativo = vencido, 0 = hoy corta, null = sin fecha). */
        fun dias(hoy: LocalDate = LocalDate.now()): Int? =
            vence?.let { java.time.temporal.ChronoUnit.DAYS.between(hoy, it).toInt() }
    }

    private fun comentario(nombre: String, tel: String, vence: LocalDate, monto: Double): String {
        // La barra vertical separa los campos: la quitamos del nombre.
        val n = nombre.replace("|", " ")
        // Only digits and '+' are kept, so any spaces or dashes in the number are dropped.
        val t = tel.filter { it.isDigit() || it == '+' }
        return "$MARCA|nombre=$n|tel=$t|vence=$vence|monto=${"%.2f".format(java.util.Locale.US, monto)}"
    }

    /**
     * Returns "" when the key is missing, which makes the date unparsable and the amount 0.0. Only
     * the text before the first '=' is cut off, so a value may itself contain '='.
     */
    private fun campo(c: String, k: String): String =
        c.split("|").firstOrNull { it.startsWith("$k=") }?.substringAfter('=') ?: ""

    /** Todos los usuarios mensuales del hotspot. */
    fun lista(api: RouterOsApi): List<Cliente> =
        api.comando("/ip/hotspot/user/print")
            .filter { (it["comment"] ?: "").startsWith(MARCA) }
            .map { m ->
                val c = m["comment"] ?: ""
                // Throws if the router sends a user without an .id.
                Cliente(
                    id = m[".id"]!!,
                    usuario = m["name"] ?: "",
                    clave = m["password"] ?: "",
                    plan = m["profile"] ?: "",
                    nombre = campo(c, "nombre"),
                    telefono = campo(c, "tel"),
                    vence = runCatching { LocalDate.parse(campo(c, "vence")) }.getOrNull(),
                    monto = campo(c, "monto").toDoubleOrNull() ?: 0.0,
                    cortado = m["disabled"] == "true",
                )
            }
            .sortedBy { it.vence ?: LocalDate.MAX }

    /** Perfiles disponibles para estrenar un cliente (los mismos del hotspot). */
    fun perfiles(api: RouterOsApi): List<String> =
        api.comando("/ip/hotspot/user/profile/print").mapNotNull { it["name"] }

    /** Deja (o repara) la tarea diaria que corta vencidos. Idempotente. */
    fun asegurarTarea(api: RouterOsApi) {
        // The task is matched by name only, and the first match wins.
        val t = api.comando("/system/scheduler/print").firstOrNull { it["name"] == TAREA }
        val datos = mapOf(
            "start-time" to "00:10:00",
            "interval" to "1d",
            "on-event" to GUION,
            "comment" to "PinZona: corta a los clientes mensuales vencidos",
        )
        // Only add needs the name; set addresses the existing task by its .id, so reruns repair it
        // instead of duplicating it.
        if (t == null) api.agregar("/system/scheduler/add", datos + ("name" to TAREA))
        else api.comando("/system/scheduler/set", datos + (".id" to t[".id"]!!))
    }

    /** Crea un cliente mensual con la fecha de vencimiento indicada. */
    fun agregar(api: RouterOsApi, usuario: String, clave: String, plan: String,
                nombre: String, tel: String, monto: Double, vence: LocalDate) {
        if (!usuario.matches(Regex("^[A-Za-z0-9._-]{3,30}$")))
            throw RouterOsError("El usuario lleva de 3 a 30 letras o números, sin espacios.")
        if (clave.length < 4)
            throw RouterOsError("La clave debe tener mínimo 4.")
        // This check reads every hotspot user, not only the monthly ones, because names must be
        // unique on the router.
        if (api.comando("/ip/hotspot/user/print").any { it["name"] == usuario })
            throw RouterOsError("Ya hay alguien con el usuario $usuario.")
        // Ensures the daily cutoff task exists before any monthly client does.
        asegurarTarea(api)
        api.agregar("/ip/hotspot/user/add", mapOf(
            "name" to usuario,
            "password" to clave,
            "profile" to plan,
            "comment" to comentario(nombre, tel, vence, monto),
        ))
    }

    /**
     * Cobrarle: suma 1 mes (o los que indiques) a su vencimiento y lo
     * prende. Si ya había vencido, cuenta HOY + N meses; si aún no,
     * le suma N al vencimiento que tenía (no pierde los días pagados).
     */
    fun pagar(api: RouterOsApi, c: Cliente, meses: Int = 1): LocalDate {
        // The base is today when the date is missing or already past. If the date is today or
        // later it stays, so unused days are kept. For example, with 5 days left and meses = 1,
        // the new date is the old date plus one month.
        val base = c.vence?.takeIf { !it.isBefore(LocalDate.now()) } ?: LocalDate.now()
        // plusMonths clamps to the end of a shorter month, so a 31st becomes the last day of that
        // month.
        val nueva = base.plusMonths(meses.toLong())
        api.comando("/ip/hotspot/user/set", mapOf(
            ".id" to c.id,
            "disabled" to "no",
            "comment" to comentario(c.nombre, c.telefono, nueva, c.monto),
        ))
        // Returns the new due date so the caller can show it without reading the list again.
        return nueva
    }

    /** Cortar a mano (y sacarlo de la sesión activa si estaba navegando). */
    fun cortar(api: RouterOsApi, c: Cliente) {
        // Disabling first stops the user from logging back in while the active sessions are being
        // removed.
        api.comando("/ip/hotspot/user/set", mapOf(".id" to c.id, "disabled" to "yes"))
        api.comando("/ip/hotspot/active/print")
            .filter { it["user"] == c.usuario }
            .forEach { api.comando("/ip/hotspot/active/remove", mapOf(".id" to it[".id"]!!)) }
    }

    /** Dar de baja del todo: lo corta y lo borra del router. */
    fun borrar(api: RouterOsApi, c: Cliente) {
        // Cutting first also drops any live session, which removing the user record alone would
        // not do.
        cortar(api, c)
        api.comando("/ip/hotspot/user/remove", mapOf(".id" to c.id))
    }

    /**
     * Corre la revisión AHORA desde el teléfono (para no esperar a las
     * 00:10): corta a todo el que ya debió caer y devuelve a quiénes.
     */
    fun revisarYa(api: RouterOsApi): List<Cliente> =
        lista(api).filter { (it.dias() ?: 0) < 0 && !it.cortado }.onEach { cortar(api, it) }

    /** Texto para cobrarle al cliente cuando vence o ya cayó. */
    fun mensajeCobro(c: Cliente, negocio: String): String {
        // A missing date counts as 0 days, so the message says "vence HOY". In revisarYa the same
        // rule means a client without a date is never cut.
        val d = c.dias() ?: 0
        val cuando = when {
            d < 0 -> "se venció el ${c.vence}"
            d == 0 -> "vence HOY"
            d == 1 -> "vence mañana"
            else -> "vence el ${c.vence}"
        }
        // Falls back to the username when no name was stored.
        return "Hola ${c.nombre.ifBlank { c.usuario }}, te escribe $negocio. " +
            "Tu internet mensual $cuando" +
            (if (c.monto > 0) " (${Fmt.usd(c.monto)})" else "") +
            ". Avísame cuando pagues para dejarte conectado. ¡Gracias!"
    }
}
