package app.solvedor.pinzona.instalador

import android.content.Context

import app.solvedor.pinzona.mikrotik.PortalConfig
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.Seguridad
import app.solvedor.pinzona.mikrotik.UsuarioSoporte

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Conectar, leer el equipo y orquestar la instalación por la API de RouterOS
 * (puerto 8728 si no se indica otro).
 */
class Instalar(private val ctx: Context) {

    /**
     * Se conecta y lee el equipo. Acepta "ip" o "ip:puerto".
     * Además deja el teléfono amarrado al WiFi para el resto de la instalación.
     */
    suspend fun conectar(ip: String, usuario: String, clave: String): Equipo =
        withContext(Dispatchers.IO) {
            Red.amarrarAlWifi(ctx)
            val host = ip.trim().substringBefore(':')
            val puerto = ip.trim().substringAfter(':', "8728").toIntOrNull() ?: 8728
            RouterOsApi.conectar(host, usuario.trim(), clave, puerto).use { api ->
                Detectar.leer(api, host, usuario.trim()).copy(puerto = puerto)
            }
        }

    /** Pide el modo avanzado en un hilo aparte; el resultado se ignora. */
    fun pedirModoAvanzado(e: Equipo, clave: String) {
        // A plain daemon thread with a 330 s timeout, so the call can wait out the long
        // device-mode confirmation without holding a coroutine or keeping the process alive; every
        // error is swallowed.
        Thread {
            runCatching {
                RouterOsApi.conectar(e.ip, e.usuario, clave, e.puerto, tiempoMs = 330_000).use { api ->
                    api.comando("/system/device-mode/update", mapOf("mode" to "advanced"))
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** Los datos que muestra el portal cautivo de la instalación. */
    fun portalConfig(o: Opciones): PortalConfig = PortalConfig(
        negocio = o.negocio.trim().ifBlank { "WiFi" },
        ayuda = if (o.whatsapp.isNotBlank()) "¿No tienes ficha? Escríbenos al ${o.whatsapp.trim()}"
        else "¿No tienes ficha? Pídela en el local.",
        pruebaGratis = o.pruebaGratis,
    )

    /**
     * Aplica la configuración. Antes guarda una copia en el router y, si se puede leer el
     * `.rsc` exportado, otra en el teléfono.
     *
     * Devuelve el archivo guardado en el teléfono, o null si no hubo copia.
     */
    suspend fun aplicar(
        e: Equipo, o: Opciones, claveActual: String,
        soporte: UsuarioSoporte.Datos? = null,
        avance: (Paso) -> Unit,
    ): File? = withContext(Dispatchers.IO) {
        Red.amarrarAlWifi(ctx)
        var copia: File? = null
        RouterOsApi.conectar(e.ip, e.usuario, claveActual, e.puerto).use { api ->
            // ¿El teléfono entra por el puerto de internet? Se comprueba antes de tocar nada.
            Red.ipTelefono(ctx)?.let { mio ->
                val puertoMio = runCatching {
                    api.comando("/ip/arp/print", emptyMap(),
                        listOf("address=$mio")).firstOrNull()?.get("interface")
                }.getOrNull()
                // Stops before any backup or change: if the phone reaches the router through the
                // port that becomes the internet uplink, the new configuration would cut its own
                // connection. When the phone's IP or its ARP entry cannot be read, puertoMio is
                // null and the check passes.
                if (puertoMio == o.puertoInternet) error(
                    "El teléfono está conectado por el puerto de internet ($puertoMio). " +
                        "Conéctalo al WiFi del router o a otro puerto.",
                )
            }

            // 1) Copia completa del router.
            val nombre = "pz-antes-" + SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
                .format(Date())
            // The router backup and the export are each wrapped so that a failure is reported in
            // the "Respaldo" step but never stops the installation.
            val backup = runCatching {
                api.comando("/system/backup/save",
                    mapOf("name" to nombre, "dont-encrypt" to "yes"))
            }
            runCatching {
                api.comando("/export", mapOf("file" to nombre))
            }
            // Waits 2.5 s so the exported .rsc has time to appear in the router's file list before
            // it is read; reading sooner may find no file and leave the phone without a copy.
            delay(2500) // pausa antes de leer el .rsc exportado
            // The export can land in the root or under flash/, so both names are tried; a failure
            // in either lookup yields null instead of aborting the install.
            val rsc = runCatching {
                api.comando("/file/print", mapOf(".proplist" to "contents"),
                    listOf("name=$nombre.rsc")).firstOrNull()?.get("contents")
                    ?: api.comando("/file/print", mapOf(".proplist" to "contents"),
                        listOf("name=flash/$nombre.rsc")).firstOrNull()?.get("contents")
            }.getOrNull()
            // The phone copy is written only when the export has content; the file name joins the
            // router identity, or "router" when it is blank, with the timestamped name, e.g.
            // "oficina-pz-antes-20240101-0930.rsc".
            if (!rsc.isNullOrBlank()) {
                val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
                copia = File(dir, "respaldos/${e.identidad.ifBlank { "router" }}-$nombre.rsc")
                    .apply { parentFile?.mkdirs() }
                    .also { it.writeText(rsc) }
            }
            avance(
                Paso(
                    "Respaldo",
                    backup.isSuccess,
                    if (backup.isSuccess) "Guardado en el router como $nombre.backup" +
                        (if (copia != null) " y una copia en el teléfono." else ".")
                    else "No se pudo guardar: ${backup.exceptionOrNull()?.message}",
                ),
            )

            avance(pasoSoporte(api, soporte))

            // 2) Portal propio; en casa se usa la carpeta "hotspot".
            val arch = if (o.casa) "hotspot" else {
                // Envio.portal returns the upload result plus the folder the script must point at;
                // that folder is used even when the upload failed, and the step text says the
                // basic portal will be used instead.
                val (portal, sub) = Envio.portal(api, e, portalConfig(o))
                avance(
                    Paso(
                        "Portal de PinZona",
                        portal.getOrNull()?.ok == true,
                        portal.getOrNull()?.takeIf { it.ok }?.pasos?.joinToString(". ")
                            ?: "No se pudo copiar (${portal.exceptionOrNull()?.message}). " +
                                "Se usará el portal básico de MikroTik y lo puedes cambiar luego desde PinZona.",
                    )
                )
                sub
            }

            // 3) Se sube el guion de configuración.
            Envio.subir(api, Guion.armar(e, o, arch))

            avance(Paso("Configuración enviada", true,
                "El router se está configurando solo. Tarda unos 20 segundos."))
        }
        copia
    }

    /** Crea el usuario de soporte y lo reporta como un paso. */
    private fun pasoSoporte(api: RouterOsApi, d: UsuarioSoporte.Datos?): Paso =
        if (d == null) Paso(
            "Usuario de soporte", null,
            "PinZona todavía no tiene clave de soporte: este router queda sin el usuario de " +
                "soporte.",
        )
        else runCatching { UsuarioSoporte.crear(api, d) }.fold(
            onSuccess = { Paso("Usuario de soporte", true, it) },
            onFailure = { Paso("Usuario de soporte", false, "No se pudo crear: ${it.message}") },
        )

    /** Crea SOLO el usuario de soporte, sin tocar nada más. */
    suspend fun soloSoporte(
        e: Equipo, clave: String, d: UsuarioSoporte.Datos?,
    ): Paso = withContext(Dispatchers.IO) {
        Red.amarrarAlWifi(ctx)
        RouterOsApi.conectar(e.ip, e.usuario, clave, e.puerto).use { api ->
            pasoSoporte(api, d)
        }
    }

    /**
     * Un intento de ver si el router ya volvió tras configurarse: se entra primero con la
     * clave nueva y, si no, con la vieja.
     */
    suspend fun intentar(o: Opciones, claveVieja: String, usuario: String): Intento =
        withContext(Dispatchers.IO) {
            Red.amarrarAlWifi(ctx)
            // Mientras el teléfono no esté en la red del router no hay nada que probar.
            val lan = Red.puertaEnlace(ctx)
            // The router is only probed once the phone's gateway equals o.ipRouter; a null gateway
            // and a different network each get their own message, and both return Esperando
            // without opening any connection.
            if (lan != o.ipRouter) return@withContext Intento.Esperando(
                if (lan == null) "El teléfono no está en ningún WiFi."
                else "El teléfono todavía está en otra red ($lan). Conéctalo al WiFi nuevo.",
            )
            // Counts as reachable for any 2xx or 3xx from /login, so a redirect still counts; in
            // home mode it is always false because no portal is installed.
            val respondeWeb = !o.casa &&
                Red.web(ctx, "http://${o.ipRouter}/login")?.let { it.codigo in 200..399 } == true
            // Entra al portal como el técnico.
            if (!o.casa) Red.web(
                ctx,
                "http://${o.ipRouter}/login",
                mapOf("username" to "pz-instalador", "password" to o.claveTecnico,
                    "dst" to "", "popup" to "false"),
            )
            // A short 4 s timeout keeps each attempt quick, since the caller repeats intentar
            // while the router reboots into its new setup. The new admin key is tried first
            // because a finished router no longer accepts the old one.
            val porClaveNueva = runCatching {
                RouterOsApi.conectar(o.ipRouter, usuario, o.claveAdmin, tiempoMs = 4000).close()
            }.isSuccess
            if (porClaveNueva) return@withContext Intento.Listo(respondeWeb, claveNueva = true)

            val porClaveVieja = runCatching {
                RouterOsApi.conectar(o.ipRouter, usuario, claveVieja, tiempoMs = 4000).close()
            }.isSuccess
            if (porClaveVieja) return@withContext Intento.Listo(respondeWeb, claveNueva = false)

            Intento.Esperando("El router todavía se está configurando…")
        }

    sealed class Intento {
        data class Listo(val portalSeVe: Boolean, val claveNueva: Boolean) : Intento()
        data class Esperando(val mensaje: String) : Intento()
    }

    /**
     * Repasa el router ya configurado y reporta cada parte con [avance]. Al final borra la
     * sesión y el usuario del técnico; devuelve el resultado de esa limpieza.
     */
    suspend fun revisar(
        e: Equipo, o: Opciones, clave: String, portalSeVe: Boolean,
        alMac: (String) -> Unit = {},
        avance: (Paso) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        Red.amarrarAlWifi(ctx)
        RouterOsApi.conectar(o.ipRouter, e.usuario, clave).use { api ->
            // Lo que el guion dejó registrado: si terminó y qué falló.
            val (terminado, rechazos) = Envio.resultado(api)
            avance(Paso(
                "Configuración",
                terminado && rechazos.isEmpty(),
                when {
                    !terminado -> "El router no terminó de configurarse. Revisa el log del router."
                    rechazos.isEmpty() -> "Todo se aplicó sin errores."
                    else -> "Falló: ${rechazos.joinToString(", ")}"
                },
            ))

            // Si el hotspot quedó apagado, se enciende.
            val h = runCatching {
                api.comando("/ip/hotspot/print", emptyMap(), listOf("name=hotspot1")).firstOrNull()
            }.getOrNull()
            if (h != null && h["disabled"] == "true") runCatching {
                api.comando("/ip/hotspot/set", mapOf(".id" to (h[".id"] ?: ""), "disabled" to "no"))
            }
            // Read again after the attempt to enable it, so the step reports the router's real
            // state; a missing hotspot1 or a failed read counts as off.
            val hPrendido = h != null && runCatching {
                api.comando("/ip/hotspot/print", emptyMap(), listOf("name=hotspot1"))
                    .firstOrNull()?.get("disabled") != "true"
            }.getOrDefault(false)
            if (!o.casa) avance(Paso(
                "Hotspot", hPrendido,
                if (hPrendido) "Encendido en la red ${o.ipRouter}"
                else "El hotspot no quedó encendido.",
            ))

            // Internet del router: ping a 8.8.8.8, hasta 10 intentos con 3 s de pausa.
            var salgoInet = false
            // Up to 10 rounds of 3 pings with a 3 s pause after each failed round, about 30 s of
            // waiting plus ping time; later rounds do nothing once a reply arrives.
            repeat(10) { _ ->
                if (salgoInet) return@repeat
                val r = runCatching {
                    api.comando("/ping", mapOf("address" to "8.8.8.8", "count" to "3"))
                }.getOrDefault(emptyList())
                // Uses the "received" count from the final summary reply when it is there,
                // otherwise counts the replies that carry a time.
                val recibidos = r.lastOrNull()?.get("received")?.toIntOrNull()
                    ?: r.count { it["time"] != null }
                if (recibidos > 0) salgoInet = true else delay(3000)
            }

            val datoInet = when (o.internet) {
                TipoInternet.DHCP -> runCatching {
                    api.comando("/ip/dhcp-client/print").firstOrNull()
                        ?.let { "${it["status"]} · ${it["address"] ?: ""}" }
                }.getOrNull()
                TipoInternet.PPPOE -> runCatching {
                    api.comando("/interface/pppoe-client/print").firstOrNull()
                        ?.let { if (it["running"] == "true") "PPPoE conectado" else "PPPoE sin conectar" }
                }.getOrNull()
                TipoInternet.FIJA -> "IP fija ${o.ipFija}"
            }
            avance(Paso(
                "Internet del router", salgoInet,
                if (salgoInet) "Llega a Google (8.8.8.8). ${datoInet ?: ""}"
                else "El router no llega a internet. Revisa el cable del puerto ${o.puertoInternet}. ${datoInet ?: ""}",
            ))

            if (!o.casa) avance(Paso(
                "Portal", portalSeVe,
                if (portalSeVe) "Se abre al conectarse: ${o.dnsName}"
                else "No se pudo abrir la página del portal desde el teléfono.",
            ))

            // Prueba de navegación desde el teléfono.
            val tel = Red.web(ctx, "http://connectivitycheck.gstatic.com/generate_204")
            avance(Paso(
                if (o.casa) "Internet en el WiFi" else "Internet de los clientes",
                tel?.codigo == 204,
                when {
                    tel?.codigo == 204 && o.casa -> "Este teléfono navega por el WiFi nuevo."
                    tel?.codigo == 204 -> "Un cliente que entra con ficha navega bien."
                    o.casa -> "El teléfono no pudo navegar por el WiFi nuevo."
                    else -> "El teléfono no pudo navegar a través del hotspot."
                },
            ))

            // Remata el blindaje y revisa el hallazgo "puerta".
            if (o.blindaje) {
                // The blindaje step is green only when the "puerta" finding comes back VERDE; if
                // it is missing or the check fails, the title "No se pudo revisar" is shown.
                Envio.rematarBlindaje(api)
                val p = runCatching {
                    Seguridad(api).revisar().firstOrNull { it.id == "puerta" }
                }.getOrNull()
                avance(Paso("Blindaje", p?.nivel == Seguridad.Nivel.VERDE,
                    p?.titulo ?: "No se pudo revisar"))
            }

            // Deja libre este teléfono: su MAC se agrega como "bypassed" en el hotspot.
            if (!o.casa) runCatching {
                val ipTel = Red.ipTelefono(ctx)
                val activo = api.comando("/ip/hotspot/active/print")
                    .firstOrNull { it["user"] == "pz-instalador" }
                // La MAC sale de la sesión del técnico, del host del hotspot o de la tabla ARP.
                val mac = activo?.get("mac-address")
                    ?: api.comando("/ip/hotspot/host/print").firstOrNull {
                        // Without the phone's IP the host and ARP lookups match nothing, rather
                        // than matching a row with no address.
                        ipTel != null && it["address"] == ipTel
                    }?.get("mac-address")
                    ?: api.comando("/ip/arp/print").firstOrNull {
                        ipTel != null && it["address"] == ipTel
                    }?.get("mac-address")
                if (mac.isNullOrBlank()) {
                    avance(Paso(
                        "Teléfono libre", false,
                        "No pude leer la MAC de este teléfono. Agrégalo luego en PinZona › " +
                            "Herramientas › Equipos libres.",
                    ))
                } else {
                    // Compared without case so that a binding already added in another case is not
                    // duplicated; the callback always gets the MAC in upper case.
                    val ya = api.comando("/ip/hotspot/ip-binding/print")
                        .any { it["mac-address"].equals(mac, ignoreCase = true) }
                    if (!ya) api.agregar(
                        "/ip/hotspot/ip-binding/add",
                        mapOf("mac-address" to mac, "type" to "bypassed",
                            "comment" to "Teléfono del instalador (PinZona)"),
                    )
                    alMac(mac.uppercase(Locale.ROOT))
                    avance(Paso(
                        "Teléfono libre", true,
                        "Este teléfono ($mac) entra sin ficha al WiFi y al router.",
                    ))
                }
            }

            // Se borran la sesión y el usuario pz-instalador y su tarea de borrado programada.
            runCatching {
                // The technician cleanup runs last because the active session found above is used
                // to learn the phone's MAC. It is best-effort: any failure is swallowed, and this
                // last runCatching is the Result that revisar returns.
                api.comando("/ip/hotspot/active/print").filter { it["user"] == "pz-instalador" }
                    .forEach { api.comando("/ip/hotspot/active/remove", mapOf(".id" to (it[".id"] ?: ""))) }
                api.comando("/ip/hotspot/user/print", emptyMap(), listOf("name=pz-instalador"))
                    .forEach { api.comando("/ip/hotspot/user/remove", mapOf(".id" to (it[".id"] ?: ""))) }
                api.comando("/system/scheduler/print", emptyMap(), listOf("name=pz-borrar-tecnico"))
                    .forEach { api.comando("/system/scheduler/remove", mapOf(".id" to (it[".id"] ?: ""))) }
            }
        }
    }
}

/**
 * Prueba la salida a internet: un ping a 8.8.8.8 desde el router por la API
 * y una descarga de hasta 8 s desde el celular. Los fallos de cada prueba se
 * absorben y dejan su dato en null.
 */
suspend fun probarInternet(
    ctx: Context, o: Opciones, usuario: String, clave: String,
): PruebaInternet = withContext(Dispatchers.IO) {
    // Amarra el proceso al Wi-Fi antes de hablar con el router.
    Red.amarrarAlWifi(ctx)

    var ping: Int? = null
    /**
     * Starts at 5, all lost, so if the router can't be reached or the ping fails, the result
     * reports every packet as lost.
     */
    var perdidos = 5
    runCatching {
        RouterOsApi.conectar(o.ipRouter, usuario, clave).use { api ->
            val filas = api.comando("/ping", mapOf("address" to "8.8.8.8", "count" to "5"))
            // Tiempos en ms; los de microsegundos cuentan como 0.
            val tiempos = filas.mapNotNull { f ->
                f["time"]?.let { t -> Regex("(\\d+)ms").find(t)?.groupValues?.get(1)?.toIntOrNull()
                    ?: if (t.contains("us")) 0 else null }
            }
            // Lines with no usable time count as lost: for example 3 valid times out of 5 give
            // perdidos = 2.
            perdidos = 5 - tiempos.size
            if (tiempos.isNotEmpty()) ping = tiempos.average().toInt()
        }
    }

    val mbps = runCatching {
        val host = "speed.cloudflare.com"
        val url = java.net.URL("https://$host/__down?bytes=25000000")
        // Por el Wi-Fi si está disponible; si no, por la red por defecto.
        val c = ((Red.wifi(ctx)?.openConnection(url)) ?: url.openConnection()) as java.net.HttpURLConnection
        c.connectTimeout = 8_000; c.readTimeout = 8_000; c.useCaches = false
        // The timer starts before the connection opens, so the time to connect lowers the speed
        // measured.
        val t0 = System.nanoTime(); var bytes = 0L
        c.inputStream.use { ins ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = ins.read(buf); if (n < 0) break
                bytes += n
                // The check runs only after each read, so a read that blocks can stretch the total
                // up to the 8 s readTimeout.
                if (System.nanoTime() - t0 > 8_000_000_000L) break   // corta a los 8 s
            }
        }
        c.disconnect()
        val seg = (System.nanoTime() - t0) / 1e9
        // Under 100 000 bytes the figure isn't reliable and gives null. Example: 25 000 000 bytes
        // in 4 s → 25e6·8/4/1e6 = 50 Mbps.
        if (bytes < 100_000 || seg <= 0.0) null else (bytes * 8 / seg / 1_000_000)
    }.getOrNull()

    PruebaInternet(ping, perdidos, mbps)
}
