package app.solvedor.pinzona.mikrotik

import java.net.URLEncoder

/**
 * Instalación y activación del portal del hotspot ([PlantillaPortal]).
 *
 *  - RouterOS 7: los archivos del portal se escriben directo por la API.
 *  - Si eso no sale (o en RouterOS 6), la app sube el portal por FTP si hay
 *    usuario; si no, el router lo baja de la nube de PinZona con /tool/fetch.
 *
 * Activar/desactivar cambia el `html-directory` de los perfiles en uso.
 */
class Portal(private val api: RouterOsApi, private val ftp: AccesoFtp? = null) {

    private val version: String by lazy {
        // An empty version string makes v7 assume RouterOS 7. Both values are read once per
        // Portal.
        api.comando("/system/resource/print").firstOrNull()?.get("version").orEmpty()
    }

    private val prefijo: String by lazy {
        // A file named "flash" means the router keeps user files under flash/. If that lookup
        // fails, the root is used.
        runCatching { api.comando("/file/print", mapOf(".proplist" to "name,type"), listOf("name=flash")) }
            .getOrDefault(emptyList()).isNotEmpty().let { if (it) "flash/" else "" }
    }

    // RouterOS 7 o posterior; si no se conoce la versión se asume 7.
    private val v7 get() = version.trim().firstOrNull()?.let { it >= '7' } ?: true

    private val carpeta get() = "${prefijo}pinzona-portal"

    private fun archivo(nombre: String) = api.comando(
        "/file/print", mapOf(".proplist" to ".id,name,size,type"), listOf("name=$nombre"),
    ).firstOrNull()

    private fun leerArchivo(nombre: String): String? = runCatching {
        api.comando("/file/print", mapOf(".proplist" to "contents"), listOf("name=$nombre"))
            .firstOrNull()?.get("contents")
    }.getOrNull()

    private fun escribir(nombre: String, contenido: String) {
        // El router corta los archivos grandes; mejor avisar antes con palabras nuestras.
        require(contenido.toByteArray(Charsets.UTF_8).size <= MAX_ARCHIVO) {
            "El archivo $nombre quedó muy grande. Usa un logo más pequeño."
        }
        val existe = archivo(nombre)
        if (existe != null) api.comando("/file/set", mapOf(".id" to existe[".id"].orEmpty(), "contents" to contenido))
        else api.comando("/file/add", mapOf("name" to nombre, "contents" to contenido))
    }

    /** Perfiles del hotspot que tienen al menos un servidor hotspot usándolos (los únicos
     *  que importan: un perfil sin servidor no lo usa nadie). */
    private fun perfilesEnUso(soloPrendidos: Boolean = false): List<PerfilPortal> {
        // If the server list cannot be read, no profile counts as in use, and activar answers that
        // there is no hotspot.
        val hosts = runCatching { api.comando("/ip/hotspot/print") }.getOrDefault(emptyList())
            .filter { !soloPrendidos || it["disabled"] != "true" }
        return api.comando("/ip/hotspot/profile/print").mapNotNull { p ->
            val nombre = p["name"].orEmpty()
            // A profile shared by several servers lists all of them.
            val usan = hosts.filter { it["profile"] == nombre }.map { it["name"].orEmpty() }
            if (usan.isEmpty()) null
            else PerfilPortal(p[".id"].orEmpty(), nombre, p["html-directory"].orEmpty(),
                usan, p["login-by"].orEmpty())
        }
    }

    private fun leerAnterior(): Map<String, String> {
        val txt = leerArchivo("$prefijo$ARCHIVO_ANTERIOR").orEmpty()
        return txt.lines()
            .mapNotNull { l -> l.indexOf('=').takeIf { it > 0 && !l.startsWith("#") }?.let { l.substring(0, it) to l.substring(it + 1) } }
            .toMap()
    }

    private fun guardarAnterior(m: Map<String, String>) {
        val txt = "# PinZona: portal que tenía cada perfil del hotspot antes de PinZona (perfil=carpeta)\n" +
            m.entries.joinToString("\n") { "${it.key}=${it.value}" } + "\n"
        if (v7) escribir("$prefijo$ARCHIVO_ANTERIOR", txt)
        else {
            if (archivo("$prefijo$ARCHIVO_ANTERIOR") == null)
                // On RouterOS 6 the file is created by printing the file list into it, and the
                // router adds ".txt" itself. It only gets its real contents from the /file/set
                // below.
                api.comando("/file/print", mapOf("file" to "$prefijo$ARCHIVO_ANTERIOR".removeSuffix(".txt")))
            archivo("$prefijo$ARCHIVO_ANTERIOR")?.let {
                api.comando("/file/set", mapOf(".id" to it[".id"].orEmpty(), "contents" to txt))
            }
        }
    }

    fun estado(): EstadoPortal = EstadoPortal(
        version = version, v7 = v7,
        instalado = archivo("$carpeta/login.html") != null,
        perfiles = perfilesEnUso(),
        anterior = leerAnterior(),
    )

    /** Copia el portal al router (sin importar si ya hay otro en uso). */
    fun copiar(cfg: PortalConfig): ResultadoPortal {
        val pasos = mutableListOf<String>()
        val archivos = PlantillaPortal.archivos(cfg)
        // This is null below v7, so errorV7 then reports an empty router message.
        val porApi = if (!v7) null else runCatching {
            if (archivo(carpeta) == null)
                // A failure to create the folder is ignored here. If the folder really is missing,
                // the file writes that follow throw instead.
                runCatching { api.comando("/file/add", mapOf("name" to carpeta, "type" to "directory")) }
            for ((n, c) in archivos) escribir("$carpeta/$n", c)
            // The marker is written after every template file, so a copy that failed partway never
            // has it. actualizarSiViejo and aceptaSinClave rely on this.
            escribir("$carpeta/pz-portal-v7.txt", "PinZona: este portal entra con el PIN sin clave")
        }

        fun errorV7(ftpError: String?): Exception {
            val m = porApi?.exceptionOrNull()?.message.orEmpty()
            return Exception(
                if (m.contains("too long", ignoreCase = true))
                    "Tu router tiene RouterOS ${version.substringBefore(' ')}, que no deja copiar archivos grandes como este portal. Actualiza el RouterOS (en Winbox: System → Packages → Check For Updates) y vuelve a tocar Instalar."
                else
                    "Este router no dejó copiar el portal ($m).${ftpError?.let { " Tampoco se pudo por FTP ($it)." } ?: ""} Actualiza el RouterOS del router o conéctate al WiFi del router y prueba otra vez."
            )
        }

        var ftpError: String? = null
        if (porApi?.isSuccess == true) {
            pasos += "Se copiaron ${archivos.size} archivos a la carpeta pinzona-portal"
            return ResultadoPortal(true, pasos, metodo = "api")
        }
        if (v7 && ftp == null) throw errorV7(null)
        if (ftp != null) {
            val porFtp = runCatching { copiarPorFtp(archivos) }
            porFtp.exceptionOrNull()?.let {
                ftpError = it.message
                pasos += "No se pudo por FTP (${it.message}); se intenta bajarlo de la nube"
            }
            if (porFtp.isSuccess) {
                pasos += "Se pasaron ${archivos.size} archivos desde el teléfono (sin internet en el router)"
                return ResultadoPortal(true, pasos, metodo = "ftp")
            }
        }
        // On v7, with both API and FTP failed, a designed portal cannot come over /tool/fetch.
        // Only the plain cloud template may fall through to fetch.
        if (v7 && cfg.bloques.isNotEmpty()) throw errorV7(ftpError)
        // Por /tool/fetch llega la plantilla de la nube, no un diseño propio.
        if (cfg.bloques.isNotEmpty()) {
            throw Exception("Para instalar un portal diseñado en un router con RouterOS 6 " +
                "hace falta entrar con el usuario admin (se pasa por FTP).")
        }
        val q = consultaNube(cfg)
        for (n in archivos.keys) {
            // There is one fetch per template file. The cloud picks the file with f and
            // personalizes it from the same query.
            api.comando("/tool/fetch", mapOf(
                "url" to "$URL_NUBE?f=$n&$q",
                "dst-path" to "$carpeta/$n",
                "check-certificate" to "no",
                "keep-result" to "yes",
            ))
        }
        pasos += "El router bajó ${archivos.size} archivos de la nube de PinZona"
        // Files fetched from the cloud carry the PinZona logo, whatever logoBase64 holds.
        if (cfg.logoBase64 != null) pasos += "En RouterOS 6 el logo propio todavía no se instala; se usa el de PinZona"
        return ResultadoPortal(true, pasos, metodo = "fetch")
    }

    /** Sube la plantilla (o los archivos ya generados) por FTP. */
    @Throws(Exception::class)
    fun copiarPorFtp(archivos: Map<String, String> = emptyMap(), cfg: PortalConfig? = null) {
        val a = ftp ?: throw Exception("Falta el usuario para FTP")
        // Sin archivos pero con cfg, se generan aquí desde la plantilla.
        val lista = if (archivos.isEmpty() && cfg != null) PlantillaPortal.archivos(cfg) else archivos
        Ftp.conectar(a.host, a.usuario, a.clave, a.puerto).use { f ->
            f.ipActivo = a.ipActivo
            f.carpeta(carpeta)
            for ((n, c) in lista) f.subir("$carpeta/$n", c.toByteArray(Charsets.UTF_8))
            // Uploaded last for the same reason as the API copy: no marker unless all files went
            // up.
            f.subir("$carpeta/pz-portal-v7.txt", "PinZona: este portal entra con el PIN sin clave".toByteArray(Charsets.UTF_8))
        }
    }

    /** Query para pedirle a la nube la plantilla ya personalizada del cliente. */
    fun consultaNube(cfg: PortalConfig): String = listOf(
        "n" to cfg.negocio, "fr" to cfg.frase, "ay" to cfg.ayuda,
        "c1" to PlantillaPortal.color(cfg.colorPrincipal, "#00CD87"),
        "fo" to PlantillaPortal.color(cfg.colorFondo, "#08122C"),
        "ac" to PlantillaPortal.color(cfg.colorAcento, "#FFD650"),
        "p" to if (cfg.pruebaGratis) "1" else "0", "h" to if (cfg.hechoConPinZona) "1" else "0",
    ).joinToString("&") { "${it.first}=${codificar(it.second)}" }

    /** Activa el portal: guarda el anterior y pone el html-directory del perfil en uso. */
    fun activar(soloPerfiles: List<String>? = null): ResultadoPortal {
        val pasos = mutableListOf<String>()
        val todos = api.comando("/ip/hotspot/profile/print")
        // Names in soloPerfiles that match no profile are skipped without a message.
        val objetivo = soloPerfiles?.let { ps -> todos.filter { it["name"] in ps } }
            ?: perfilesEnUso().map { it.nombre }.toSet().let { usados -> todos.filter { it["name"] in usados } }
        if (objetivo.isEmpty())
            return ResultadoPortal(false, listOf("No hay ningún hotspot que use un perfil. Crea el hotspot primero."), "")

        // No pisar el "anterior" verdadero: solo guardar si todavía no somos nosotros.
        val anterior = leerAnterior().toMutableMap()
        objetivo.forEach { p ->
            val nombre = p["name"].orEmpty()
            val dir = p["html-directory"].orEmpty()
            // Entries for profiles outside this activation are kept as they were.
            if (dir != carpeta) anterior[nombre] = dir
        }
        // The old folders are saved before any profile is switched, so a failure halfway through
        // still leaves them restorable.
        guardarAnterior(anterior)

        objetivo.forEach { p ->
            api.comando("/ip/hotspot/profile/set", mapOf(".id" to p[".id"].orEmpty(), "html-directory" to carpeta))
            pasos += "Perfil ${p["name"]}: portal \"${p["html-directory"].orEmpty()}\" → \"$carpeta\""
            // Con html-directory-override el perfil ignora el cambio.
            if (!p["html-directory-override"].isNullOrBlank())
                pasos += "Ojo: el perfil ${p["name"]} tiene html-directory-override=${p["html-directory-override"]}, ese manda"
        }
        return ResultadoPortal(true, pasos, "")
    }

    /** Copia y activa de una. */
    fun instalar(cfg: PortalConfig, activar: Boolean = true, soloPerfiles: List<String>? = null): ResultadoPortal {
        val c = copiar(cfg)
        if (!activar) return c
        val a = activar(soloPerfiles)
        // It is ok only if both steps succeeded. The method comes from the copy, since activar
        // leaves it empty.
        return ResultadoPortal(c.ok && a.ok, c.pasos + a.pasos, c.metodo)
    }

    /**
     * Vuelve a copiar con el `cfg` vigente un portal de PinZona que ya esté
     * instalado y activo pero no traiga la marca `pz-portal-v7.txt`.
     * Devuelve si de verdad actualizó.
     */
    fun actualizarSiViejo(cfg: PortalConfig): Boolean {
        // Hace falta v7 (por API) o una cuenta FTP.
        if (!v7 && ftp == null) return false
        val e = estado()
        // copiar can throw, and that exception reaches the caller of this method.
        return if (e.instalado && e.activo && archivo("$carpeta/pz-portal-v7.txt") == null) copiar(cfg).ok else false
    }

    /** ¿El hotspot usa el portal de PinZona? Mira solo los servidores prendidos:
     *  uno apagado no le muestra el portal a nadie. */
    fun usaPortalPinZona(): Boolean = runCatching {
        perfilesEnUso(soloPrendidos = true).let { ps ->
            ps.isNotEmpty() && ps.all { it.carpeta.trimEnd('/').endsWith("pinzona-portal") }
        }
    }.getOrDefault(false)

    /** ¿El portal en uso es el de PinZona y trae alguna marca de versión que deja
     *  entrar con el PIN sin clave? */
    fun aceptaSinClave(): Boolean = runCatching {
        perfilesEnUso(soloPrendidos = true).let { ps ->
            ps.isNotEmpty() && ps.all { it.carpeta.trimEnd('/').endsWith("pinzona-portal") } &&
                listOf("pz-portal-v7.txt", "pz-portal-v6.txt", "pz-portal-v5.txt", "pz-portal-v4.txt", "pz-portal-v3.txt")
                    .any { archivo("$carpeta/$it") != null }
        }
    }.getOrDefault(false)

    /** Vuelve a poner el portal que había antes. Si [borrarCarpeta], además borra la carpeta. */
    fun volverAlAnterior(borrarCarpeta: Boolean = false): ResultadoPortal {
        val pasos = mutableListOf<String>()
        val anterior = leerAnterior()
        if (anterior.isEmpty())
            return ResultadoPortal(false, listOf("No hay un portal anterior guardado en este router."), "")
        val todos = api.comando("/ip/hotspot/profile/print")
        anterior.forEach { (perfil, dir) ->
            val p = todos.firstOrNull { it["name"] == perfil } ?: run {
                // This skips only this profile; the rest are still restored.
                pasos += "El perfil $perfil ya no existe"; return@forEach
            }
            api.comando("/ip/hotspot/profile/set", mapOf(".id" to p[".id"].orEmpty(), "html-directory" to dir))
            pasos += "Perfil $perfil: volvió al portal \"$dir\""
        }
        if (borrarCarpeta) {
            // The files inside the folder go first, then the folder itself. The saved-previous
            // file is removed too, so a later call finds nothing to restore.
            api.comando("/file/print", mapOf(".proplist" to ".id,name"))
                .filter { it["name"].orEmpty().startsWith("$carpeta/") }
                .forEach { api.comando("/file/remove", mapOf(".id" to it[".id"].orEmpty())) }
            archivo(carpeta)?.let { api.comando("/file/remove", mapOf(".id" to it[".id"].orEmpty())) }
            archivo("$prefijo$ARCHIVO_ANTERIOR")?.let { api.comando("/file/remove", mapOf(".id" to it[".id"].orEmpty())) }
            pasos += "Se borró la carpeta pinzona-portal"
        }
        return ResultadoPortal(true, pasos, "")
    }

    companion object {
        const val URL_NUBE = "https://nube.example/portal/"
        const val ARCHIVO_ANTERIOR = "pinzona-portal-anterior.txt"

        /**
         * 48 KiB is 49152 bytes, counted as UTF-8 bytes, not characters.
         */
        const val MAX_ARCHIVO = 48 * 1024

        // El query de la nube usa & = y espacios; URLEncoder (formulario) cubre todo.
        private fun codificar(v: String) = URLEncoder.encode(v, "UTF-8")
    }
}
