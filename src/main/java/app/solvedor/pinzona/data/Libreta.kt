/*
 * Holds a fixed set of RouterOS script recipes with "{{NAME}}" placeholders and a set of
 * step-by-step guides, and keeps the user's own scripts as a JSON array in a file. `propios` reads
 * that file, and `guardar` and `borrar` each rewrite the whole file from that read. A script's
 * code is filled in with `llenar`, which replaces only the keys it is given, and is then passed as
 * plain text to `ejecutar`. `ejecutar` sends the code to the router through the api from
 * `Admin.con`: it adds the code as a temporary `/system/script` named pz-libreta, runs it, removes
 * it again, and logs the run in `Bitacora`.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Libreta: scripts para MikroTik y guías.
 *  - [scripts] = recetas incluidas. "{{ALGO}}" en el código = dato que se llena antes de correrlo.
 *  - [guias] = guías paso a paso, sin terminal.
 * El usuario puede agregar su propio script ([Script.propio]); se guarda en [archivo].
 */
object Libreta {

    /** Script de receta: título, explicación, código y los datos "{{...}}" por llenar. */
    data class Script(
        val id: String = "p" + System.currentTimeMillis(),
        val titulo: String = "",
        val descripcion: String = "",
        val codigo: String = "",
        /** true = propio del usuario; false = receta incluida. */
        val propio: Boolean = false,
    ) {
        /** Los datos "{{ALGO}}" que hay que llenar. */
        val datos: List<String>
            get() {
                // Only placeholders made of uppercase letters (accented ones and Ñ included),
                // digits and underscore are detected, so "{{mac}}" or "{{MI DATO}}" never show up
                // in the list. The first capture group is the name without braces, so
                // "{{SUBIDA_BAJADA}}" yields SUBIDA_BAJADA. For the "bloquearmac" code, MAC
                // appears three times but the list is just [MAC].
                val re = Regex("\\{\\{([A-ZÁÉÍÓÚÑ0-9_]+)}}")
                // En el orden en que aparecen por primera vez, sin repetidos.
                return re.findAll(codigo).map { it.groupValues[1] }.distinct().toList()
            }

    }

    /** Guía sin terminal: título + pasos. */
    data class Guia(val titulo: String, val pasos: List<String>) {
        /**
         * Numbering starts at 1 and steps are joined with newlines, so pasos ["Desconecta",
         * "Espera"] gives "1. Desconecta\n2. Espera"; an empty list gives an empty string.
         */
        val texto: String get() = pasos.mapIndexed { i, p -> "${i + 1}. $p" }.joinToString("\n")
    }

    /** Guías sin terminal. */
    val guias: List<Guia> = listOf(
        Guia(
            "Reset de fábrica del MikroTik",
            listOf(
                "Desconecta el router de la corriente.",
                "Mantén apretado el botón RESET (con un clip) y conecta la corriente sin soltarlo.",
                "Suelta cuando la luz USR o ACT empiece a parpadear (unos 5 segundos).",
                "Espera 1 minuto: queda con IP 192.168.88.1, usuario admin y la clave de la etiqueta (o vacía).",
                "Conecta la PC por cable a un puerto 2-5 y usa 'Configurar router' en PinZona.",
            ),
        ),
        Guia(
            "No sé la IP del router",
            listOf(
                "En PinZona → Configurar router, la lista 'Encontrados en tu red' muestra los MikroTik cercanos aunque estén en otra red.",
                "Si está en otra red, toca 'Entrar con una IP temporal en esta PC' (Windows).",
                "Con Winbox: pestaña Neighbors → haz doble clic en la MAC del router (entra sin IP).",
            ),
        ),
        Guia(
            "Se me olvidó la clave del admin",
            listOf(
                "Míralo en PinZona → Routers → 'Ver clave' (si la guardaste).",
                "Busca el archivo en Descargas/PinZona/routers o la imagen/PDF que guardaste al configurarlo.",
                "Si no está en ningún lado: reset de fábrica y volver a configurar (las fichas se pierden).",
            ),
        ),
        Guia(
            "El router no tiene internet (Starlink)",
            listOf(
                "Revisa que el cable del Starlink esté en el puerto 1 (ether1) del MikroTik.",
                "Mira la app de Starlink: que la antena esté en línea y sin obstrucciones.",
                "Desenchufa la fuente del Starlink 30 segundos y vuelve a conectar.",
                "En PinZona → Doctor PinZona → 'El Starlink no da internet' y toca 'Pedir IP de nuevo'.",
            ),
        ),
        Guia(
            "El cliente no ve el portal",
            listOf(
                "Que apague los datos móviles del teléfono.",
                "Que olvide la red WiFi y se vuelva a conectar.",
                "Que abra el navegador y escriba http://neverssl.com o la dirección del portal (ej. login.wifi).",
                "En PinZona → Doctor PinZona → 'Los clientes no ven el portal'.",
            ),
        ),
        Guia(
            "Cambiar el nombre o la clave del WiFi",
            listOf(
                "PinZona → Herramientas → Redes WiFi → 'Cambiar nombre o clave'.",
                "En un hotspot lo normal es dejar la red abierta: el portal pide la ficha.",
            ),
        ),
        Guia(
            "Conexión de los cables",
            listOf(
                "Puerto 1 (ether1): el internet (Starlink o el proveedor).",
                "Puertos 2 al 5: clientes por cable, antenas o la PC del técnico.",
                "Si hay 'puerto libre', ese puerto da internet sin ficha (para el negocio).",
            ),
        ),
        Guia(
            "Esta PC no conecta con el router",
            listOf(
                "La PC debe estar en la red del router (cable a un puerto 2-5 o su WiFi).",
                "Quita el WiFi de otras redes y el VPN mientras configuras.",
                "Si la tarjeta de red tiene IP manual, PinZona la pasa a automática (Windows te pide permiso).",
                "En Windows: Windows + R → cmd → ipconfig: debe salir una IP de la red del router.",
            ),
        ),
    )

    /** Recetas incluidas. "{{ALGO}}" = dato que se llena antes de correrlo. */
    val scripts: List<Script> = listOf(
        Script("reinicio", "Reinicio programado cada día",
            "El router se reinicia solo a la hora que digas (ej. 04:00:00). Ayuda si se pone lento con los días.",
            "/system scheduler remove [find name=\"pz-reinicio\"]\n" +
            "/system scheduler add name=\"pz-reinicio\" start-time={{HORA}} interval=1d " +
            "on-event=\"/system reboot\" comment=\"PinZona: reinicio diario\""),
        Script("sinreinicio", "Quitar el reinicio programado",
            "Borra la tarea de reinicio diario.",
            "/system scheduler remove [find name=\"pz-reinicio\"]"),
        Script("bloquear", "Bloquear una página o app",
            "Bloquea un sitio para los clientes del hotspot (ej. tiktok.com). Funciona con páginas seguras (https).",
            "/ip firewall filter add chain=forward tls-host=\"{{SITIO}}\" action=reject " +
            "reject-with=tcp-reset protocol=tcp comment=\"PinZona: bloqueo {{SITIO}}\"\n" +
            "/ip firewall filter add chain=forward tls-host=\"*.{{SITIO}}\" action=reject " +
            "reject-with=tcp-reset protocol=tcp comment=\"PinZona: bloqueo {{SITIO}}\""),
        Script("desbloquear", "Desbloquear una página",
            "Quita el bloqueo que hizo PinZona para ese sitio.",
            "/ip firewall filter remove [find comment=\"PinZona: bloqueo {{SITIO}}\"]"),
        Script("libre", "Dar paso libre a un equipo (MAC)",
            "Ese equipo navega sin ficha (cámara, punto de venta, la PC del negocio).",
            ":do {/ip hotspot ip-binding remove [find mac-address={{MAC}}]} on-error={}\n" +
            "/ip hotspot ip-binding add mac-address={{MAC}} type=bypassed comment=\"PinZona: libre\""),
        Script("bloquearmac", "Bloquear un equipo (MAC)",
            "Ese equipo no puede entrar al WiFi del hotspot.",
            ":do {/ip hotspot ip-binding remove [find mac-address={{MAC}}]} on-error={}\n" +
            "/ip hotspot ip-binding add mac-address={{MAC}} type=blocked comment=\"PinZona: bloqueado\"\n" +
            ":do {/ip hotspot active remove [find mac-address={{MAC}}]} on-error={}"),
        Script("expulsar", "Expulsar a todos los conectados",
            "Todos tienen que volver a entrar con su ficha (no se borran las fichas).",
            "/ip hotspot active remove [find]"),
        Script("vencidas", "Borrar fichas vencidas de PinZona",
            "Limpia del router las fichas de PinZona que ya vencieron (desactivadas). Ya no cuentan en ventas.",
            "/ip hotspot user remove [find disabled=yes comment~\"^PZ\\\\|\"]"),
        Script("total", "Limitar la velocidad total del hotspot",
            "Que todos juntos no pasen de X (ej. 10M/40M = subida/bajada), para dejar internet al negocio.",
            "/queue simple remove [find name=\"PinZona: total\"]\n" +
            "/queue simple add name=\"PinZona: total\" target=bridge-hotspot max-limit={{SUBIDA_BAJADA}} comment=\"PinZona: limite total\""),
        Script("dns", "Poner DNS de Google",
            "Arregla 'tengo señal pero no abre nada'.",
            "/ip dns set servers=8.8.8.8,8.8.4.4 allow-remote-requests=yes"),
        Script("hora", "Hora de Venezuela y por internet (RouterOS 7)",
            "Zona America/Caracas y hora automática.",
            "/system clock set time-zone-name=America/Caracas\n" +
            "/system ntp client set enabled=yes servers=time.google.com,pool.ntp.org"),
        Script("respaldo", "Respaldo rápido en el router",
            "Guarda un respaldo llamado pz-manual en el router.",
            "/system backup save name=pz-manual dont-encrypt=yes"),
        Script("noche", "Apagar el WiFi de noche (RouterOS 7)",
            "Apaga las redes WiFi a una hora y las prende a otra (ej. 23:00:00 y 06:00:00).",
            "/system scheduler remove [find name~\"pz-noche\"]\n" +
            "/system scheduler add name=\"pz-noche-apagar\" start-time={{APAGAR}} interval=1d " +
            "on-event=\"/interface wifi disable [find]\" comment=\"PinZona: WiFi de noche\"\n" +
            "/system scheduler add name=\"pz-noche-prender\" start-time={{PRENDER}} interval=1d " +
            "on-event=\"/interface wifi enable [find]\" comment=\"PinZona: WiFi de noche\""),
    )

    /** Archivo con los scripts del usuario. */
    private val archivo: File get() = File(Sistema.carpeta, "libreta.json")

    /** Scripts del usuario desde [archivo]; si algo falla, lista vacía. */
    fun propios(): List<Script> = runCatching {
        // A missing file, unreadable text or invalid JSON throws here. The runCatching around the
        // whole block then turns that into an empty list.
        val arr = JSONArray(archivo.readText())
        (0 until arr.length()).map {
                // Every entry must be an object with string fields id, titulo and codigo. If any
                // single entry fails, the entire result falls back to the empty list, not just
                // that entry.
                val o = arr.getJSONObject(it)
                // A missing descripcion becomes an empty string through optString. propio is set
                // to true here because the file never stores that flag.
                Script(o.getString("id"), o.getString("titulo"),
                    o.optString("descripcion"), o.getString("codigo"), propio = true) }
    }.getOrDefault(emptyList())

    /** Guarda (o reemplaza) un script del usuario. */
    fun guardar(s: Script) {
        // Dropping the old entry with the same id before appending keeps ids unique. It also means
        // an edited script moves to the end of the list, for example [a, b, c] saved with a new b
        // becomes [a, c, b].
        val todos = propios().filter { it.id != s.id } + s
        // The whole file is rewritten each time with a one-space indent. A write failure is not
        // caught and reaches the caller.
        archivo.writeText(JSONArray(todos.map {
            // Only these four fields are written; propio is left out and restored as true by
            // `propios`.
            JSONObject().put("id", it.id).put("titulo", it.titulo)
                .put("descripcion", it.descripcion).put("codigo", it.codigo)
        }).toString(1))
    }

    /** Borra un script del usuario. */
    fun borrar(id: String) {
        // An id that is not present leaves the list unchanged, but the file is still rewritten
        // with the current contents.
        val todos = propios().filter { it.id != id }
        // Same serialization as in `guardar`, so files written by either method are read back the
        // same way by `propios`.
        archivo.writeText(JSONArray(todos.map {
            JSONObject().put("id", it.id).put("titulo", it.titulo)
                .put("descripcion", it.descripcion).put("codigo", it.codigo)
        }).toString(1))
    }

    /** Llena los datos "{{...}}" con los valores dados; los que falten quedan como están. */
    fun llenar(s: Script, valores: Map<String, String>): String =
        valores.entries.fold(s.codigo) { c, (k, v) -> c.replace("{{$k}}", v) }

    /**
     * Corre el script en el router: lo sube a /system/script, lo corre y luego lo borra, para que
     * no quede en el router.
     */
    suspend fun ejecutar(codigo: String, usuario: String? = null, clave: String? = null): String {
        // Every router call below goes through the api given to this block by `Admin.con`, which
        // receives usuario and clave unchanged.
        Admin.con(usuario, clave) { api ->
            // Limpia el script de una corrida anterior (p. ej. tras un fallo).
            runCatching {
                // Any leftover script named pz-libreta is looked up and removed by its .id, so the
                // add below does not meet an entry with the same name. A failure in this cleanup
                // is swallowed so the run can still go ahead.
                api.comando("/system/script/print", consulta = listOf("name=pz-libreta"))
                    .forEach { api.comando("/system/script/remove", mapOf(".id" to (it[".id"] ?: ""))) }
            }
            // This add is not wrapped. If it fails, the exception leaves `ejecutar` before
            // anything runs, and no log entry is written.
            api.agregar("/system/script/add", mapOf(
                "name" to "pz-libreta", "source" to codigo, "comment" to "PinZona: libreta"))
            try {
                // The script is run by its name through the "number" parameter. If this call
                // throws, the finally block still removes the script, then the exception
                // propagates and the log and return below are skipped.
                api.comando("/system/script/run", mapOf("number" to "pz-libreta"))
            } finally {
                // Limpiar siempre, aunque falle la corrida.
                runCatching {
                    // The same lookup and removal as before the run. It is inside runCatching so a
                    // cleanup error neither hides an exception from the run nor turns a successful
                    // run into a failure.
                    api.comando("/system/script/print", consulta = listOf("name=pz-libreta"))
                        .forEach { api.comando("/system/script/remove", mapOf(".id" to (it[".id"] ?: ""))) }
                }
            }
        }
        // This is reached only after the block finishes without an exception. Only the first line
        // of the code is logged, cut to 60 characters; an empty code string logs an empty fragment
        // because lines() still returns one element.
        Bitacora.anotar("Libreta: script ejecutado (${codigo.lines().first().take(60)})")
        // The message is fixed. Nothing the script printed on the router is returned to the
        // caller.
        return "Listo: se ejecutó en el router."
    }
}
