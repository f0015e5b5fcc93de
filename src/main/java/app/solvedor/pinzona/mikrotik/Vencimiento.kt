package app.solvedor.pinzona.mikrotik

/**
 * Vencimiento de las fichas del hotspot sin reglas de firewall (PZ-FIN2).
 *
 * La ficha guarda en su comentario cuándo vence ("|pzfin=<hora>"), o el uptime y los segundos
 * ("|pzfu=...|pzfs=...") si al entrar la hora del router no era segura. La tarea pinzona-vence,
 * que corre al arrancar y cada minuto, solo actúa con la hora segura: pasa esas marcas a hora
 * absoluta, deshabilita las fichas vencidas y borra su sesión activa.
 */
object Vencimiento {

    /**
     * This name is interpolated into RELOJ and tarea as a find name= filter. Changing it changes
     * the script text, and instalar then treats the scheduler as outdated.
     */
    const val TAREA = "pinzona-vence"

    const val MARCA = "PZ-FIN2"

    /** RouterOS 6 o más nuevo; una versión nula o en blanco también se da por buena. */
    fun soportado(version: String?): Boolean = (version ?: "").let {
        // Only the leading major number before a dot counts. "7.12" gives 7 and "6.49" gives 6,
        // both accepted. "5.26" is rejected. A non-blank string with no "N." prefix is rejected,
        // while a blank one is accepted.
        val m = Regex("""^\s*(\d+)\.""").find(it) ?: return it.isBlank()
        // The capture is digits only, so toInt cannot fail on format. A very long digit run would
        // still overflow Int and throw.
        m.groupValues[1].toInt() >= 6
    }

    /**
     * Guion on-login del perfil del hotspot: al primer login anota en la ficha cuándo vence,
     * a los [seg] segundos.
     *
     * [restante]: en RouterOS 7 además ajusta limit-uptime al tiempo que le queda y rehace la
     * sesión, para que el portal muestre ese tiempo.
     */
    fun onLogin(seg: Long, restante: Boolean): String {
        // The script is built line by line. Each appendLine keeps RouterOS statements separate,
        // and the RELOJ block must come before any use of $ahora or $seguro.
        val b = StringBuilder()
        // The leading "#" line is a RouterOS script comment. It is stripped neither here nor by
        // the final trim.
        b.append("# PZ-FIN2: la ficha guarda cuándo vence; la tarea pinzona-vence la vence solo con la hora segura").appendLine()
        b.append(":local u \$user").appendLine()
        // The user is looked up by name, so $id is whatever set of entries matches that name.
        b.append(":local id [/ip hotspot user find name=\$u]").appendLine()
        // The comment is read once and marks are appended to it, so any text already in the
        // comment survives in front of them.
        b.append(":local c [/ip hotspot user get \$id comment]").appendLine()
        // calcula $ahora y $seguro
        b.append(RELOJ).appendLine()
        // solo si la ficha aún no tiene marca: con la hora segura se anota el vencimiento
        // absoluto; si no, el uptime actual y los segundos, y la tarea lo convierte después
        b.append(":if ([:typeof [:find \$c \"|pzfin=\"]] != \"num\" && [:typeof [:find \$c \"|pzfu=\"]] != \"num\") do={").appendLine()
        // Only one of two marks is written. With a trustworthy clock it is the absolute end time.
        // Otherwise the current uptime and the seconds are stored. For example, seg=3600 appends
        // "|pzfs=3600". The task later computes fin = ahora + 3600s, minus any uptime that has
        // elapsed since pzfu was recorded.
        b.append(":if (\$seguro) do={ :set c (\$c . \"|pzfin=\" . (\$ahora + ${seg}s)) } else={ :set c (\$c . \"|pzfu=\" . [/system resource get uptime] . \"|pzfs=${seg}\") }").appendLine()
        // The write sits inside the no-mark check, so a voucher keeps its first deadline on later
        // logins and relogging never extends it.
        b.append("/ip hotspot user set \$id comment=\$c").appendLine()
        b.append("}").appendLine()
        // PZ-RESTA: limit-uptime = uptime + lo que le queda, y se rehace la sesión activa
        if (restante) b.append("""
            |# PZ-RESTA: para que el portal muestre el tiempo que le queda (solo RouterOS 7)
            |:if ([:pick [/system resource get version] 0 1] != "6") do={ :do {
            |:local i [:find ${'$'}c "|pzfin="]
            |:if (${'$'}seguro && [:typeof ${'$'}i] = "num") do={
            |:local r [:pick ${'$'}c (${'$'}i + 7) [:len ${'$'}c]]
            |:local j [:find ${'$'}r "|"]
            |:if ([:typeof ${'$'}j] = "num") do={ :set r [:pick ${'$'}r 0 ${'$'}j] }
            |:local resta ([:totime ${'$'}r] - ${'$'}ahora)
            |:local quiere ([/ip hotspot user get ${'$'}id uptime] + ${'$'}resta)
            |:local tiene [/ip hotspot user get ${'$'}id limit-uptime]
            |:local dif 1d
            |:if ([:typeof ${'$'}tiene] = "time") do={ :set dif (${'$'}quiere - ${'$'}tiene); :if (${'$'}dif < 0s) do={ :set dif (0s - ${'$'}dif) } }
            |:if (${'$'}resta > 0s && ${'$'}dif > 1m) do={
            |/ip hotspot user set ${'$'}id limit-uptime=${'$'}quiere
            |:local pw [/ip hotspot user get ${'$'}id password]
            |:local mac ${'$'}"mac-address"
            |:local ip ${'$'}address
            |/ip hotspot active remove [find user=${'$'}u mac-address=${'$'}mac]
            |/ip hotspot active login user=${'$'}u password=${'$'}pw mac-address=${'$'}mac ip=${'$'}ip
            |}
            |} on-error={} }
        """.trimMargin())
        // trim drops the trailing newline and any margin whitespace left by the optional PZ-RESTA
        // block.
        return b.toString().trim()
    }

    fun instalar(api: RouterOsApi) {
        // start-time=startup runs the task at boot, so vouchers are re-checked right after a
        // reboot. After that it runs every minute.
        val programador = mapOf("interval" to "1m", "start-time" to "startup", "on-event" to tarea)
        // The name filter is passed as a query, and only the first match is used. Duplicate
        // schedulers with the same name are left as they are.
        val y = api.comando("/system/scheduler/print", emptyMap(), listOf("name=$TAREA")).firstOrNull()
        // No scheduler means a first install. Otherwise it is updated only when the stored script
        // differs. Fields such as the comment holding "|ult=" are therefore preserved.
        if (y == null) {
            // This comment text is the same prefix the task rewrites when it appends "|ult=". The
            // task reads the last good time after that marker.
            api.agregar("/system/scheduler/add",
                programador + mapOf("name" to TAREA, "comment" to "PinZona: vence las fichas"))
        } else if (y["on-event"] != tarea) {
            // el guion de la tarea cambió: se actualiza sin tocar las fichas
            api.comando("/system/scheduler/set", programador + (".id" to (y[".id"] ?: "")))
        }
    }

    // Define $pzt (fecha y hora → tiempo desde 1970), $ahora según el reloj del router, y
    // $seguro: falso si NTP está activo pero sin sincronizar, o si la hora quedó más de 2 min
    // antes de la última hora buena anotada en el comentario de la tarea.
    private val RELOJ = """
        |:local pzt do={
        |:if ([:pick ${'$'}d 4 5] = "-") do={ :return [:totime (${'$'}d . " " . ${'$'}t)] }
        |:local acum {0;31;59;90;120;151;181;212;243;273;304;334}
        |:local m ([:find "janfebmaraprmayjunjulaugsepoctnovdec" [:pick ${'$'}d 0 3]] / 3)
        |:local y [:tonum [:pick ${'$'}d 7 11]]
        |:local n (((${'$'}y - 1970) * 365) + ((${'$'}y - 1969) / 4) + [:pick ${'$'}acum ${'$'}m] + ([:tonum [:pick ${'$'}d 4 6]] - 1))
        |:if (${'$'}m > 1 && (${'$'}y % 4) = 0) do={ :set n (${'$'}n + 1) }
        |:return ((${'$'}n * 1d) + [:totime ${'$'}t])
        |}
        |:local ahora [${'$'}pzt d=[/system clock get date] t=[/system clock get time]]
        |:local seguro true
        |:do { :if ([/system ntp client get enabled]) do={ :local ok true; :do { :set ok ([/system ntp client get status] = "synchronized") } on-error={ :do { :set ok ([:len [/system ntp client get last-update-from]] > 0) } on-error={} }; :if (!${'$'}ok) do={ :set seguro false } } } on-error={}
        |:do { :local g [/system scheduler get [find name="$TAREA"] comment]; :local gi [:find ${'$'}g "|ult="]; :if ([:typeof ${'$'}gi] = "num") do={ :if (${'$'}ahora < ([:totime [:pick ${'$'}g (${'$'}gi + 5) [:len ${'$'}g]]] - 2m)) do={ :set seguro false } } } on-error={}
    """.trimMargin()

    /**
     * Guion de la tarea pinzona-vence. Con la hora segura: anota la última hora buena cada
     * 15 min, pasa las marcas pzfu/pzfs a pzfin, convierte las tareas viejas de una ficha en
     * marcas pzfin, y deshabilita y desconecta las fichas vencidas.
     */
    val tarea = """
        |# PZ-FIN2: vence las fichas de PinZona solo cuando la hora del router es segura
        |$RELOJ
        |:if (${'$'}seguro) do={
        |# la última hora buena se anota cada 15 min (no cada minuto, para no gastar la memoria flash)
        |:do { :local g [/system scheduler get [find name="$TAREA"] comment]; :local gi [:find ${'$'}g "|ult="]; :local ult 0s
        |:if ([:typeof ${'$'}gi] = "num") do={ :set ult [:totime [:pick ${'$'}g (${'$'}gi + 5) [:len ${'$'}g]]] }
        |:if ((${'$'}ahora - ${'$'}ult) >= 15m) do={ /system scheduler set [find name="$TAREA"] comment=("PinZona: vence las fichas|ult=" . ${'$'}ahora) } } on-error={}
        |:local up [/system resource get uptime]
        |:foreach id in=[/ip hotspot user find where comment~"pzfu="] do={
        |:local c [/ip hotspot user get ${'$'}id comment]
        |:local i [:find ${'$'}c "|pzfu="]
        |:local r [:pick ${'$'}c (${'$'}i + 6) [:len ${'$'}c]]
        |:local k [:find ${'$'}r "|pzfs="]
        |:local fu [:totime [:pick ${'$'}r 0 ${'$'}k]]
        |:local s [:pick ${'$'}r (${'$'}k + 6) [:len ${'$'}r]]
        |:local resto ""
        |:local j [:find ${'$'}s "|"]
        |:if ([:typeof ${'$'}j] = "num") do={ :set resto [:pick ${'$'}s ${'$'}j [:len ${'$'}s]]; :set s [:pick ${'$'}s 0 ${'$'}j] }
        |:local fin (${'$'}ahora + [:totime ${'$'}s])
        |:if (${'$'}up >= ${'$'}fu) do={ :set fin (${'$'}fin - (${'$'}up - ${'$'}fu)) }
        |/ip hotspot user set ${'$'}id comment=([:pick ${'$'}c 0 ${'$'}i] . "|pzfin=" . ${'$'}fin . ${'$'}resto)
        |}
        |:foreach t in=[/system scheduler find where comment~"PinZona: vence la ficha"] do={
        |:local n [/system scheduler get ${'$'}t name]
        |:local id [/ip hotspot user find name=[:pick ${'$'}n 3 [:len ${'$'}n]]]
        |:local sd [/system scheduler get ${'$'}t start-date]
        |:local st [/system scheduler get ${'$'}t start-time]
        |:if ([:len ${'$'}id] = 0) do={ /system scheduler remove ${'$'}t } else={
        |:if ([:len ${'$'}sd] >= 10 && [:find ${'$'}st ":"] = 2) do={
        |:local c [/ip hotspot user get ${'$'}id comment]
        |:if ([:typeof [:find ${'$'}c "|pzfin="]] != "num") do={ /ip hotspot user set ${'$'}id comment=(${'$'}c . "|pzfin=" . ([${'$'}pzt d=${'$'}sd t=${'$'}st] + [/system scheduler get ${'$'}t interval])) }
        |/system scheduler remove ${'$'}t
        |}
        |}
        |}
        |:foreach id in=[/ip hotspot user find where comment~"pzfin=" disabled=no] do={
        |:local c [/ip hotspot user get ${'$'}id comment]
        |:local i [:find ${'$'}c "|pzfin="]
        |:local r [:pick ${'$'}c (${'$'}i + 7) [:len ${'$'}c]]
        |:local j [:find ${'$'}r "|"]
        |:if ([:typeof ${'$'}j] = "num") do={ :set r [:pick ${'$'}r 0 ${'$'}j] }
        |:if (${'$'}ahora >= [:totime ${'$'}r]) do={
        |:local u [/ip hotspot user get ${'$'}id name]
        |/ip hotspot user set ${'$'}id disabled=yes
        |:do { /ip hotspot active remove [find user=${'$'}u] } on-error={}
        |}
        |}
        |}
        """.trimMargin().trim()
}
