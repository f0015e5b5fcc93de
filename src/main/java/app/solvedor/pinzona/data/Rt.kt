package app.solvedor.pinzona.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.solvedor.pinzona.mikrotik.Activo
import app.solvedor.pinzona.mikrotik.Herramientas
import app.solvedor.pinzona.mikrotik.Hotspot
import app.solvedor.pinzona.mikrotik.InfoRouter
import app.solvedor.pinzona.mikrotik.Mikroticket
import app.solvedor.pinzona.mikrotik.PerfilHotspot
import app.solvedor.pinzona.mikrotik.PlantillaPortal
import app.solvedor.pinzona.mikrotik.Remoto
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import app.solvedor.pinzona.mikrotik.TiempoRos
import app.solvedor.pinzona.mikrotik.Seguridad
import app.solvedor.pinzona.mikrotik.UsuarioHotspot
import app.solvedor.pinzona.mikrotik.UsuarioSoporte
import app.solvedor.pinzona.mikrotik.Vencimiento
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * El router elegido y los guardados: abre la API de RouterOS (directo o por el túnel del acceso
 * remoto), lee lo que muestran las pantallas y corre el trabajo de fondo de la app.
 * Lo que leen las pantallas es estado de Compose.
 */
object Rt {

    // ── estado que leen las pantallas ──
    var cfg: RouterConfig? by mutableStateOf(null)
    var routers: List<RouterConfig> by mutableStateOf(emptyList())
    var routersNube: List<RouterNube> by mutableStateOf(emptyList())
    var info: InfoRouter? by mutableStateOf(null)
    var activos: List<Activo> by mutableStateOf(emptyList())
    var nombres: Map<String, String> by mutableStateOf(emptyMap())
    var vivoBajada: Long by mutableStateOf(0L)
    var vivoSubida: Long by mutableStateOf(0L)
    var vivoHistoria: List<Pair<Long, Long>> by mutableStateOf(emptyList())
    var cargando: Boolean by mutableStateOf(false)
    var error: String? by mutableStateOf(null)
    var hotspotApagado: Boolean by mutableStateOf(false)
    var vendedor: String by mutableStateOf(Vendedores.DUENO)
    var soporteRemoto: Boolean? by mutableStateOf(null)
    var errorRemoto: String? by mutableStateOf(null)
    /** La última [abrirApi] entró por el túnel del acceso remoto. */
    var porRemoto: Boolean by mutableStateOf(false); private set
    /** Planes del router elegido (perfiles con datos de PinZona o de otro sistema de fichas). */
    var planesVenta: List<PlanRouter> by mutableStateOf(emptyList()); private set
    /** Todas las fichas del router elegido. */
    var fichas: List<FichaReal> by mutableStateOf(emptyList()); private set
    /** Las fichas vendidas (ya usadas) del router elegido. */
    val vendidas: List<FichaReal> get() = fichas.filter { it.estado != EstadoReal.SIN_USAR }
    /** Routers de la cuenta que aún no están en este equipo. */
    val enLaNube: List<RouterNube>
        get() = routers.map { claveSync(it.serial, it.host) }.toSet()
            .let { locales -> routersNube.filter { claveSync(it.serial, it.host) !in locales } }
    val esPro: Boolean get() = Nube.cuenta?.estado?.esPro == true
    /** Modo demostración (`-Dpz.demo=true`): el tráfico en vivo es simulado. */
    val demoVivo: Boolean get() = System.getProperty("pz.demo") == "true"

    lateinit var prefs: SharedPreferences; private set

    /** Trabajo de fondo que dura lo que dura la app. */
    val fondo = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Fecha de las notas de fichas: se escribe como yyyy-MM-dd HH:mm (Panel la lee así); se lee también dd/MM/yyyy HH:mm.
    private val FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)
    private val FECHA_VIEJA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.US)

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)
        Registro.init(ctx)
        Nube.init(prefs)
        // Vendedores.init mira el vendedor elegido, así que va antes.
        vendedor = prefs.getString("vendedor", null) ?: Vendedores.DUENO
        Vendedores.init(prefs)
        Dinero.init(prefs)
        Avisos.init(prefs)
        // PinZona Master: lo guardado al arrancar; luego lo que diga el servidor.
        Master.cargarGuardado()
        // Luego, el respaldo semanal (si hay clave del admin guardada y Master lo permite).
        fondo.launch { runCatching { Master.revisar() }; if (Master.permitido) Respaldos.automatico() }
        // La versión nueva de la app y la última de RouterOS, también al arrancar.
        fondo.launch { Actualizacion.revisar(); VersionesRos.revisar(ctx) }
        app.solvedor.pinzona.ui.Estado.cargar(prefs)
        routers = leerRouters()
        val id = prefs.getString("router", null)
        (routers.find { it.id == id } ?: routers.firstOrNull())?.let { usar(it) }
    }

    // ── routers guardados ──

    private fun leerRouters(): List<RouterConfig> = runCatching {
        // Any parse or decrypt failure empties the whole list. The port defaults to 8728.
        val a = JSONArray(prefs.getString("routers", "[]") ?: "[]")
        (0 until a.length()).map { a.getJSONObject(it) }.map { j ->
            RouterConfig(
                nombre = j.optString("nombre"), host = j.optString("host"), puerto = j.optInt("puerto", 8728),
                usuario = j.optString("usuario"), clave = Caja.descifrar(j.optString("clave")),
                modelo = j.optString("modelo"), version = j.optString("version"), serial = j.optString("serial"),
                identidad = j.optString("identidad"), tunel = j.optString("tunel"), admin = j.optString("admin"),
                claveAdmin = j.optString("claveAdmin").let { if (it.isBlank()) "" else Caja.descifrar(it) },
            )
        }
    }.getOrDefault(emptyList())

    /** Guarda [routers] (las claves, cifradas con [Caja]) y el elegido. */
    fun guardarLista() {
        val a = JSONArray()
        routers.forEach { c ->
            a.put(JSONObject().put("nombre", c.nombre).put("host", c.host).put("puerto", c.puerto)
                .put("usuario", c.usuario).put("clave", Caja.cifrar(c.clave)).put("modelo", c.modelo)
                .put("version", c.version).put("serial", c.serial).put("identidad", c.identidad)
                .put("tunel", c.tunel).put("admin", c.admin)
                .put("claveAdmin", if (c.claveAdmin.isBlank()) "" else Caja.cifrar(c.claveAdmin)))
        }
        // A null cfg stores a null router id.
        prefs.edit().putString("routers", a.toString()).putString("router", cfg?.id).apply()
    }

    /** Elige el router activo: lo de otro router se borra y se vuelve a leer. */
    fun usar(c: RouterConfig) {
        cfg = c
        limpiar()
        // contains separates never answered (null) from a stored false.
        soporteRemoto = if (prefs.contains("soporte_" + c.id)) prefs.getBoolean("soporte_" + c.id, false) else null
        deshacer = leerDeshacer(c)
        prefs.edit().putString("router", c.id).apply()
    }

    /** Borra lo leído del router anterior. */
    private fun limpiar() {
        info = null; activos = emptyList(); nombres = emptyMap(); fichas = emptyList(); planesVenta = emptyList()
        vivoBajada = 0; vivoSubida = 0; vivoHistoria = emptyList()
        error = null; hotspotApagado = false; errorRemoto = null; soporteRemoto = null; deshacer = emptyList()
    }

    /** Cambia la config de un router guardado (o lo agrega) y lo deja activo. */
    fun guardarCfg(c: RouterConfig) {
        // Con otros datos de entrada, la sesión abierta con los viejos ya no vale.
        routers.find { it.id == c.id }?.takeIf { it != c }?.let { cerrarSesiones(it) }
        routers = if (routers.any { it.id == c.id }) routers.map { if (it.id == c.id) c else it } else routers + c
        // A different router goes through usar, which clears what was read. The same router just
        // gets its new config.
        if (cfg?.id != c.id) usar(c) else cfg = c
        guardarLista()
    }

    fun guardarAdmin(usuario: String, clave: String) {
        val c = cfg ?: return
        guardarCfg(c.copy(admin = usuario, claveAdmin = clave))
    }

    /** Quita un router de este equipo; si era el activo, queda el primero que siga. */
    fun quitarLocal(c: RouterConfig) {
        routers = routers.filter { it.id != c.id }
        cerrarSesiones(c)
        if (cfg?.id == c.id) {
            // cfg is cleared before limpiar. Then the first remaining router, if any, becomes
            // active.
            cfg = null; limpiar()
            routers.firstOrNull()?.let { usar(it) }
        }
        guardarLista()
    }

    /** Olvida todos los routers (al salir de la cuenta o cambiar de cuenta). */
    fun olvidarRouters() {
        routers.forEach { cerrarSesiones(it) }
        routers = emptyList(); routersNube = emptyList(); cfg = null
        limpiar()
        // Without the sync map, the next plan treats no router as synced before.
        prefs.edit().remove("sync").apply()
        guardarLista()
    }

    // ── sincronización con la nube ──

    fun claveSync(serial: String, host: String): String = "${serial.trim().uppercase()}|${host.trim()}"

    fun syncLeer(): MutableMap<String, String> = runCatching {
        val j = JSONObject(prefs.getString("sync", "{}") ?: "{}")
        j.keySet().associateWith { j.optString(it) }.toMutableMap()
    }.getOrDefault(mutableMapOf())

    fun syncGuardar(m: Map<String, String>) {
        prefs.edit().putString("sync", JSONObject(m).toString()).apply()
    }

    /**
     * Qué hacer para que los routers de este equipo y los de la cuenta coincidan:
     * - [PlanSync.quitar]: los que ya estuvieron en la nube y allí se borraron;
     * - [PlanSync.tunel]: los que cambiaron de túnel en la nube (por id local);
     * - [PlanSync.subir]: los que la nube no conoce o cuyo túnel cambió aquí (un vendedor no sube);
     * - [PlanSync.agregar]: los de la cuenta con usuario y clave que este equipo nunca tuvo
     *   (a un vendedor sin la cuenta admin);
     * - [PlanSync.sync]: el mapa nuevo, clave de sincronización → túnel.
     */
    fun planSync(locales: List<RouterConfig>, nube: List<RouterNube>, sync: Map<String, String>, vend: Boolean): PlanSync {
        val enNube = nube.associateBy { claveSync(it.serial, it.host) }
        val quitar = mutableListOf<RouterConfig>()
        val tunel = mutableMapOf<String, String>()
        val subir = mutableListOf<RouterConfig>()
        val nuevo = mutableMapOf<String, String>()
        for (c in locales) {
            val k = claveSync(c.serial, c.host)
            val n = enNube[k]
            when {
                n != null -> {
                    // Si cambió en la nube desde la última vez, manda la nube; si cambió aquí, se sube.
                    if (n.tunel != c.tunel) {
                        // If the local tunnel still equals the last synced one, or the router was
                        // never synced, the change came from the cloud and the cloud wins.
                        // Otherwise it changed here and is uploaded, unless vend. Example:
                        // sync[k]="a", local "a", cloud "b" gives tunel[id]="b".
                        if (k !in sync || sync[k] == c.tunel) tunel[c.id] = n.tunel else if (!vend) subir += c
                    }
                    // The new map always records the cloud's tunnel, even when the local one is
                    // being uploaded, so the next plan compares against it.
                    nuevo[k] = n.tunel
                }
                // Synced once but now missing from the cloud means it was deleted there, so it is
                // removed here.
                k in sync -> quitar += c
                // Never synced and unknown to the cloud: only a non-seller uploads it.
                !vend -> subir += c
            }
        }
        val locale = locales.map { claveSync(it.serial, it.host) }.toSet()
        val agregar = nube.filter { n ->
            val k = claveSync(n.serial, n.host)
            // A router that was synced once and then removed on this device is not added back,
            // because its key is still in sync.
            n.conClave && k !in locale && k !in sync
        }.map { n ->
            nuevo[claveSync(n.serial, n.host)] = n.tunel
            RouterConfig(
                nombre = n.nombre, host = n.host, puerto = n.puerto, usuario = n.usuario, clave = n.clave,
                modelo = n.modelo, version = n.version, serial = n.serial, identidad = n.identidad, tunel = n.tunel,
                admin = if (vend) "" else n.admin, claveAdmin = if (vend) "" else n.claveAdmin,
            )
        }
        return PlanSync(quitar, tunel, subir, agregar, nuevo)
    }

    data class PlanSync(
        val quitar: List<RouterConfig>,
        val tunel: Map<String, String>,
        val subir: List<RouterConfig>,
        val agregar: List<RouterConfig>,
        val sync: Map<String, String>,
    )

    /** Trae los routers de la cuenta, aplica el plan y sube los que la nube no tiene. */
    suspend fun sincronizarRouters() {
        if (!Nube.conSesion) return
        val lista = Nube.routers()
        val subir = mutableListOf<RouterConfig>()
        /**
         * The plan is applied on the main thread. Uploads follow on the caller's context, and each
         * failure is ignored.
         */
        withContext(Dispatchers.Main) { app.solvedor.pinzona.data.sincronizarRouters(lista, subir) }
        subir.forEach { runCatching { subirRouter(it) } }
    }

    /** Sube el router a la cuenta y anota su túnel en el mapa de sincronización. */
    suspend fun subirRouter(c: RouterConfig) {
        Nube.guardarRouter(
            c.nombre, c.host, c.modelo, c.version, c.serial, c.identidad, c.puerto, c.tunel,
            mapOf("usuario" to c.usuario, "clave" to c.clave, "admin" to c.admin, "claveAdmin" to c.claveAdmin),
            info?.zona?.takeIf { cfg?.id == c.id },
        )
        app.solvedor.pinzona.data.subirRouter(c)
    }

    // ── la API del router ──

    /**
     * Abre la API del router (bloquea). Si no contesta en su dirección y tiene túnel, entra por
     * el acceso remoto; [porRemoto] dice por dónde entró.
     */
    fun abrirApi(c: RouterConfig): RouterOsApi = try {
        RouterOsApi.conectar(c.host, c.usuario, c.clave, c.puerto).also { porRemoto = false }
    } catch (e: IOException) {
        // Only an IOException tries the tunnel. Without a tunnel or a cloud session, the direct
        // error is thrown.
        if (c.tunel.isBlank() || !Nube.conSesion) throw e
        // A tunnel failure rethrows the direct error, not the tunnel's.
        val s = try { Remoto.tunel(Nube.tokenActual, c.tunel) } catch (_: Exception) { throw e }
        RouterOsApi.conSocket(s, c.usuario, c.clave).also { porRemoto = true }
    }

    /** Texto para la persona a partir de un error del router o de la red; puede ser vacío. */
    fun mensaje(e: Throwable): String = when (e) {
        is SocketTimeoutException, is NoRouteToHostException ->
            tr("El router no contesta. Revisa que esté prendido y que este teléfono esté en su red.")
        is ConnectException -> tr("El router responde pero no deja entrar a la API. Revisa que esté prendida (IP → Services → api) y el puerto.")
        is UnknownHostException -> tr("No se encuentra la dirección {0}.", e.message.orEmpty())
        is RouterOsError -> e.message.orEmpty().let { m ->
            when {
                "cerró la conexión" in m -> tr("El router cerró la conexión. Intenta de nuevo.")
                "invalid user" in m || "cannot log in" in m ->
                    tr("El usuario o la clave del router no son correctos.")
                else -> tr("El router dijo: {0}", m)
            }
        }
        is IOException -> tr("Se perdió la conexión con el router.")
        else -> e.message.orEmpty()
    }

    // Sesiones abiertas, para no entrar al router en cada lectura.
    class Sesion(val clave: String, val api: RouterOsApi, var usado: Long)

    val sesiones: MutableMap<String, Sesion> = ConcurrentHashMap()
    private val candados = ConcurrentHashMap<String, Mutex>()

    /** Empieza por el id del router; cambia con cualquier dato de entrada (usuario, clave, puerto, túnel). */
    fun claveSesion(c: RouterConfig): String = "${c.id}|${c.usuario}|${c.hashCode()}"

    fun candado(clave: String): Mutex = candados.getOrPut(clave) { Mutex() }

    /** La sesión en caché de [c], o una nueva; la primera arranca el cierre de las quietas. */
    fun sesion(c: RouterConfig): RouterOsApi {
        val clave = claveSesion(c)
        // usado is set only when a session is created here.
        sesiones[clave]?.let { return it.api }
        val api = abrirApi(c)
        // Checked before inserting, so only the first session after an empty map starts
        // cerrarQuietas.
        val primera = sesiones.isEmpty()
        sesiones[clave] = Sesion(clave, api, System.currentTimeMillis())
        if (primera) fondo.launch { cerrarQuietas() }
        return api
    }

    suspend fun <T> con(c: RouterConfig, f: (Hotspot, RouterOsApi) -> T): T = app.solvedor.pinzona.data.con(c, f)

    private fun cerrarSesiones(c: RouterConfig) {
        // Matches on the id prefix, so every session of the router closes, whatever its hash.
        sesiones.values.filter { it.clave.startsWith("${c.id}|") }.forEach {
            runCatching { it.api.close() }; sesiones.remove(it.clave)
        }
    }

    private fun activo(): RouterConfig = cfg ?: throw Exception(tr("Primero conecta un router."))

    suspend fun <T> herramientas(f: (Herramientas) -> T): T = con(activo()) { _, api -> f(Herramientas(api)) }

    // ── lectura del router ──

    /** Lee el router activo: su estado, los planes y las fichas. Un fallo queda en [error]. */
    suspend fun refrescar() {
        val c = cfg ?: return
        cargando = true
        try {
            val leido = con(c) { h, _ ->
                val conectados = h.activos().associate { it.usuario to it.mac }
                // The hotspot counts as off only if there is at least one server and every one is
                // disabled. With no servers it is false.
                Lectura(h.info(), h.perfiles(), h.usuarios(), conectados, h.servidores().let { s -> s.isNotEmpty() && s.all { it.desactivado } })
            }
            // The user switched routers during the read, so the result is dropped. The finally
            // block still clears cargando, and prepararSoporteSiPermitido is skipped.
            if (cfg?.id != c.id) return
            info = leido.info
            planesVenta = leido.perfiles.mapNotNull { plan(it) }
            PlantillaPortal.hayPlanesConClave = planesVenta.any { it.conClave }
            fichas = leido.usuarios.map { ficha(it, leido.conectados[it.nombre]) }
            hotspotApagado = leido.hotspotApagado
            error = null
            unaVez(c, leido)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // mensaje can return an empty string, for example for an exception with no message, so
            // there is a fallback text.
            error = mensaje(e).ifBlank { e.message ?: tr("No se pudo leer el router.") }
            Registro.error(tr("leer el router"), e)
        } finally {
            cargando = false
        }
        // Runs after both a successful and a failed read. prepararSoporte catches its own errors.
        prepararSoporteSiPermitido()
    }

    private class Lectura(
        val info: InfoRouter, val perfiles: List<PerfilHotspot>, val usuarios: List<UsuarioHotspot>,
        val conectados: Map<String, String>, val hotspotApagado: Boolean,
    )

    /** Los trabajos de una sola vez por router, cada uno con su marca en prefs. */
    private fun unaVez(c: RouterConfig, l: Lectura) {
        val z = l.info.zona
        /**
         * zona_nube_ holds the last zone sent, so the zone is re-sent only when it differs.
         */
        if (Nube.conSesion && z.isNotBlank() && prefs.getString("zona_nube_" + c.id, null) != z)
            fondo.launch { subirZona(c, z) }
        /**
         * The mark is written only after horarioAlDia returns. If it throws, the next refresh
         * tries again.
         */
        if (!prefs.getBoolean("horario_" + c.id, false)) fondo.launch {
            horarioAlDia(c); prefs.edit().putBoolean("horario_" + c.id, true).apply()
        }
        val clave = "tiempoRestante_" + c.id
        if (!prefs.getBoolean(clave, false) && Vencimiento.soportado(l.info.version)) {
            // Perfiles corridos de PinZona cuyo on-login aún no anota el fin de la ficha.
            val viejos = l.perfiles.mapNotNull { p ->
                val marca = p.onLogin.lineSequence().firstOrNull { it.startsWith("# PZ|") } ?: return@mapNotNull null
                val datos = metaPlan(marca)
                // Only notes with seg qualify, so v1 notes, which use min, are skipped.
                val seg = datos["seg"]?.toLongOrNull() ?: return@mapNotNull null
                // Skips plans that are not corrido and on-login scripts that already carry
                // Vencimiento.MARCA.
                if (datos["tipo"] != "corrido" || Vencimiento.MARCA in p.onLogin) null
                else Triple(p.id, marca, scriptCorrido(seg, asegurar = true))
            }
            fondo.launch { ponerTiempoRestante(c, clave, viejos) }
        }
        ("portalViejo_" + c.id).let { k -> if (!prefs.getBoolean(k, false)) fondo.launch { actualizarPortalViejo(c, k, DisenoPortal.cargar()) } }
    }

    /** Los pares `clave=valor` de una nota `a=1|b=2`. */
    private fun pares(t: String): Map<String, String> = t.split('|').mapNotNull {
        // Pieces without '=' or with an empty key are dropped, and the value keeps any later '='.
        // Example: "a=1|b=x=y|c" gives {a=1, b=x=y}. A repeated key keeps its last value.
        val i = it.indexOf('='); if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
    }.toMap()

    private fun metaPlan(linea: String) = pares(linea.removePrefix("# PZ|"))

    /** Un perfil del hotspot como plan, si es de PinZona, de Mikhmon o de MikroTicket. */
    private fun plan(p: PerfilHotspot): PlanRouter? {
        val linea = p.onLogin.lineSequence().firstOrNull { it.startsWith("# PZ|") }
        if (linea != null) {
            val m = metaPlan(linea)
            // v1 notes use usd, min in minutes and tipo=vigencia. Newer notes use monto, seg and
            // tipo=corrido. Example: min=30 gives 1800 seconds.
            val v1 = linea.startsWith("# PZ|v1|")
            return PlanRouter(
                nombre = p.nombre, bonito = p.nombre,
                monto = (if (v1) m["usd"] else m["monto"])?.toDoubleOrNull(),
                enBs = m["mon"] == Divisa.VES.marca,
                corrido = if (v1) m["tipo"] == "vigencia" else m["tipo"] == "corrido",
                segundos = if (v1) m["min"]?.toLongOrNull()?.times(60) else m["seg"]?.toLongOrNull(),
                velocidad = p.velocidad, equipos = p.equipos, origen = "PinZona",
                largo = m["largo"]?.toIntOrNull() ?: 8, soloNumeros = m["num"] != "0", prefijo = m["pre"].orEmpty(),
                vence = m["vence"]?.toLongOrNull(), divisa = Divisa.deMarca(m["mon"]), conClave = m["clave"] == "1",
            )
        }
        val mh = Mikroticket.leerMikhmon(p.onLogin)
        val mt = Mikroticket.leerPerfil(p.nombre)
        val (origen, bonito, seg) = when {
            mh != null -> Triple(Mikroticket.MH, p.nombre, Mikroticket.intervalo(mh["validez"]))
            mt.isNotEmpty() -> Triple(Mikroticket.MT, mt["nombre"].orEmpty().ifBlank { p.nombre }, Mikroticket.intervalo(mt["ut"]))
            else -> return null
        }
        // Other systems' plans carry no amount, and it is unknown whether they are corrido.
        return PlanRouter(
            nombre = p.nombre, bonito = bonito, monto = null, enBs = false, corrido = null, segundos = seg,
            velocidad = p.velocidad, equipos = p.equipos, origen = origen,
        )
    }

    /** Una ficha del router con su estado, leído de su uso y de la nota `PZ|…` del comentario; [mac] es
     *  el equipo que la usa ahora (null si no está conectada). */
    private fun ficha(u: UsuarioHotspot, mac: String?): FichaReal {
        val conectada = mac != null
        val pz = u.comentario.startsWith("PZ|")
        val nota = if (pz) pares(u.comentario.removePrefix("PZ|")) else emptyMap()
        val fin = nota["pzfin"]?.toLongOrNull()?.let { LocalDateTime.ofEpochSecond(it, 0, ZoneOffset.UTC) }
        val usada = u.usado.isNotBlank() && u.usado != "0s"
        // A missing limit counts as unlimited, so it is never exhausted. Missing usage counts as
        // zero. Usage equal to the limit is already exhausted.
        val agotada = (Mikroticket.intervalo(u.limiteUso) ?: Long.MAX_VALUE) <= (Mikroticket.intervalo(u.usado) ?: 0L)
        // Order matters. Disabled or past its pzfin beats connected, connected beats unused, and
        // only a used ficha can be exhausted.
        val estado = when {
            u.desactivado || (fin != null && fin.isBefore(LocalDateTime.now())) -> EstadoReal.VENCIDA
            conectada -> EstadoReal.ACTIVA
            !usada -> EstadoReal.SIN_USAR
            agotada -> EstadoReal.VENCIDA
            else -> EstadoReal.EN_USO
        }
        // Tries dd/MM/yyyy first, then Mikroticket.fecha. A PZ note without creada gives null
        // instead of being read as another system's comment.
        val creada = nota["creada"]?.let { t ->
            runCatching { LocalDateTime.parse(t, FECHA_VIEJA) }.getOrNull() ?: Mikroticket.fecha(t)
        } ?: if (pz) null else Mikroticket.creada(u.comentario)
        val usd = nota["usd"]?.toDoubleOrNull()
        val bs = nota["bs"]?.toDoubleOrNull()
        return FichaReal(
            id = u.id, codigo = u.nombre, plan = u.perfil, estado = estado, usado = u.usado, limite = u.limiteUso,
            usd = usd, bs = bs, creada = creada,
            vendedor = nota["vend"] ?: if (pz) null else Mikroticket.vendedor(u.comentario), dePinZona = pz,
            montos = Dinero.leerMontos(nota), clave = nota["pw"], cliente = mac.orEmpty(),
        )
    }

    fun fichasDelPlan(p: PlanRouter): List<FichaReal> = fichas.filter { it.plan == p.nombre }

    fun ventasDesde(d: LocalDate): List<FichaReal> =
        vendidas.filter { f -> f.creada?.toLocalDate()?.let { !it.isBefore(d) } == true }

    /** La suma de lo vendido en [divisa] (la principal si no se dice). */
    fun total(f: List<FichaReal>, divisa: Divisa? = null): Double {
        val d = divisa ?: Dinero.principal
        // A ficha with no amount in that currency adds 0.
        return f.sumOf { Dinero.en(it.montos, d) ?: 0.0 }
    }

    fun claveDe(codigo: String): String? = fichas.find { it.codigo == codigo }?.clave

    /** El enlace del QR: entra al portal del hotspot con la ficha. */
    fun enlaceQr(dns: String, codigo: String): String =
        "http://$dns/login?username=$codigo&password=${claveDe(codigo) ?: codigo}"

    fun tiempoRos(seg: Long): String = TiempoRos.tiempo(seg)

    /** El on-login que vence la ficha a los [seg] segundos; [asegurar] ajusta además lo que le queda. */
    fun scriptCorrido(seg: Long, asegurar: Boolean = false): String = Vencimiento.onLogin(seg, asegurar)

    /**
     * Crea [n] fichas del plan [p] en el router activo, a nombre de [vendedor], dentro del cupo de
     * la cuenta. Devuelve los códigos creados.
     */
    suspend fun crearFichas(p: PlanRouter, n: Int): List<String> {
        val c = activo()
        // The quota is checked before any code is generated. The router is identified by serial,
        // or by host when the serial is blank.
        Nube.permisoFichas(c.serial.ifBlank { c.host }, n)
        val usados = fichas.map { it.codigo }.toMutableSet()
        val fecha = LocalDateTime.now().format(FECHA)
        // Un plan pausado lleva su tiempo como limit-uptime; el corrido lo vence su on-login.
        val minutos = if (p.corrido == false) p.segundos?.let { (it / 60).toInt() } else null
        val nuevas = (1..n).map {
            var cod: String
            // add returns false on a duplicate, so codes are unique against existing fichas and
            // this batch.
            do cod = p.prefijo + Hotspot.generarCodigo(p.largo, p.soloNumeros) while (!usados.add(cod))
            val clave = if (p.conClave) Hotspot.generarCodigo(p.largo, true) else null
            Triple(cod, Hotspot.comentario(p.nombre, p.usd ?: 0.0, vendedor, fecha) + (clave?.let { "|pw=$it" } ?: ""), clave)
        }
        val res = con(c) { h, _ ->
            h.crearFichas(nuevas.map { (cod, nota, clave) -> h.datosFicha(cod, p.nombre, minutos, nota, clave = clave) })
        }
        // Results are paired with nuevas by position.
        val hechas = nuevas.zip(res).filter { it.second.isSuccess }.map { it.first.first }
        // Throws only when every creation failed. A partial success returns just the created
        // codes. With n=0, res is empty and the result is an empty list.
        if (hechas.isEmpty() && res.isNotEmpty()) throw res.first().exceptionOrNull()!!
        refrescar()
        return hechas
    }

    // ── tráfico en vivo ──

    suspend fun enVivo() = coroutineScope { this.enVivo() }

    /** El tráfico en vivo inventado del modo demostración, hasta que se cancele. */
    suspend fun simularVivo() {
        val r = Random()
        val b = Ref.DoubleRef().apply { element = 4_000_000.0 }
        val s = Ref.DoubleRef().apply { element = 900_000.0 }
        // Uses the connected list as it was at the start; later changes are not seen.
        val vivos = activos
        while (currentCoroutineContext().isActive) {
            // A random walk that stays within 500,000 to 18,000,000, and within 100,000 to
            // 4,000,000 on the next line.
            b.element = (b.element + (r.nextGaussian() * 800_000)).coerceIn(500_000.0, 18_000_000.0)
            s.element = (s.element + (r.nextGaussian() * 200_000)).coerceIn(100_000.0, 4_000_000.0)
            app.solvedor.pinzona.data.simularVivo(vivos, b, s, r)
            delay(3000)
        }
    }

    // ── blindaje ──

    private var deshacer: List<String> by mutableStateOf(emptyList())

    private fun leerDeshacer(c: RouterConfig): List<String> =
        prefs.getString("deshacer_" + c.id, "").orEmpty().split('\n').filter { it.isNotBlank() }

    private fun guardarDeshacer(c: RouterConfig, l: List<String>) {
        deshacer = l
        prefs.edit().putString("deshacer_" + c.id, l.joinToString("\n")).apply()
    }

    suspend fun revisarSeguridad(): List<Seguridad.Hallazgo> = con(activo()) { _, api -> Seguridad(api).revisar() }

    /** Aplica un arreglo del blindaje y guarda con qué deshacerlo. */
    suspend fun arreglarSeguridad(id: String) {
        val c = activo()
        val dato = con(c) { _, api -> Seguridad(api).arreglar(id) }
        // A blank undo value is not stored, so that fix cannot be undone from here.
        if (dato.isNotBlank()) guardarDeshacer(c, deshacer + dato)
    }

    fun hayDeshacer(): Boolean = deshacer.isNotEmpty()

    /** Deshace los arreglos guardados, del último al primero. */
    suspend fun deshacerSeguridad() {
        val c = activo()
        // Undone last to first. If any undo throws, the saved list is kept.
        con(c) { _, api -> deshacer.asReversed().forEach { Seguridad(api).deshacer(it) } }
        guardarDeshacer(c, emptyList())
    }

    // ── acceso remoto ──

    suspend fun activarRemoto(paraSoporte: Boolean = false): String = app.solvedor.pinzona.data.activarRemoto(paraSoporte)

    suspend fun desactivarRemoto() = app.solvedor.pinzona.data.desactivarRemoto()

    suspend fun contactoRemoto(): Int? = app.solvedor.pinzona.data.contactoRemoto()

    suspend fun puerta(accion: String, minutos: Int): Remoto.Puerta = app.solvedor.pinzona.data.puerta(accion, minutos)

    // ── soporte remoto ──

    /**
     * Si el dueño lo permitió (o [forzar]), deja en el router el usuario de soporte que da la
     * cuenta; si ese usuario solo entra por el túnel, activa el acceso remoto.
     */
    suspend fun prepararSoporte(forzar: Boolean = false) {
        val c = cfg ?: return
        if (soporteRemoto != true && !forzar) return
        try {
            // If the account gives no support user, nothing is done.
            val d = Nube.soporteUsuario(c.serial.ifBlank { c.host }) ?: return
            val winbox = Nube.config?.soporteWinbox == true
            val soloTunel = Nube.config?.soporteSoloTunel == true
            // Creates the user when alDia is false or null.
            con(c) { _, api -> if (UsuarioSoporte.alDia(api, winbox, soloTunel, d.usuario, d.grupo) != true) UsuarioSoporte.crear(api, d) }
            // Turns on remote access only when support must use the tunnel and the router has
            // none.
            if (soloTunel && c.tunel.isBlank()) activarRemoto(paraSoporte = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Registro.error(tr("soporte remoto"), e)
        }
    }

    /** Guarda si el dueño deja entrar al soporte en este router y, si sí, lo prepara. */
    suspend fun permitirSoporte(si: Boolean) {
        val c = cfg ?: return
        soporteRemoto = si
        prefs.edit().putBoolean("soporte_" + c.id, si).apply()
        if (si) prepararSoporteForzado()
    }

    fun resolverSoporte(si: Boolean) {
        soporteRemoto = si
        // The state changes at once; it is saved and prepared in the background.
        fondo.launch { permitirSoporte(si) }
    }

    suspend fun pedirAyuda(msg: String) {
        val c = cfg
        // trim drops the trailing space when info is null.
        Nube.soporteEnviar(if (c == null) msg else "$msg\n\n${c.nombre} · ${info?.modelo.orEmpty()} ${info?.version.orEmpty()}".trim())
    }
}
