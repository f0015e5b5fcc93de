package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.mikrotik.Ftp
import app.solvedor.pinzona.mikrotik.RouterOsApi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Respaldos del router. Dos clases:
 *  · del ROUTER (el .backup, en el router): se listan, crean y restauran;
 *  · de la PC (exports .rsc copiados al equipo): se leen con el comando /file/read
 *    del propio router.
 */
object Respaldos {

    data class Archivo(val nombre: String, val tamano: String, val fecha: String)

    /** Carpeta de Descargas/respaldos/<router>, separada por router. */
    val carpeta: File
        get() {
            val base = Sistema.descargas
            val nombre = Rt.cfg?.identidad?.ifBlank { null }
                ?: Rt.cfg?.nombre ?: "router"
            // Every character outside letters, digits, slash, space, underscore and hyphen becomes
            // "-". The slash is kept, so an identity containing one creates subfolders.
            val f = File(base, "respaldos/${nombre.replace(Regex("[^A-Za-z0-9/ _-]"), "-")}")
            f.mkdirs()
            return f
        }

    // ─── del router ───
    suspend fun enRouter(): List<Archivo> = withContext(Dispatchers.IO) {
        Admin.con(null, null) { api ->
            api.comando("/file/print", mapOf(".proplist" to "name,size,creation-time"))
                .filter { it["name"].orEmpty().endsWith(".backup") }
                .map { Archivo(it["name"].orEmpty(), it["size"].orEmpty(), it["creation-time"].orEmpty()) }
        }
    }

    // ─── de la PC ───
    fun enPc(): List<File> =
        carpeta.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()

    /** Saca un backup del router sin cifrar, exporta la configuración a .rsc y guarda una copia en la PC. */
    suspend fun hacer(usuario: String? = null, clave: String? = null): String {
        // The name has minute resolution, so two backups in the same minute reuse the name and
        // overwrite on the router.
        val nombre = "pz-respaldo-" + SimpleDateFormat("yyyyMMdd-HHmm").format(Date())
        Admin.con(usuario, clave) { api ->
            api.comando(
                "/system/backup/save",
                mapOf("name" to nombre, "dont-encrypt" to "yes"),
            )
            // Export con show-sensitive; si el router no lo acepta, reintenta sin ese parámetro.
            try {
                api.comando("/export", mapOf("file" to nombre, "show-sensitive" to ""))
            } catch (e: Throwable) {
                api.comando("/export", mapOf("file" to nombre))
            }
        }
        // (esperamos a que el export aparezca)
        delay(3000)
        val guardado = Admin.con(usuario, clave) { api ->
            val rs = api.comando("/file/print", mapOf(".proplist" to "name,size"))
                .firstOrNull { it["name"].orEmpty().endsWith("$nombre.rsc") }
            // A missing .rsc or an unreadable size gives 0. Then the /file/read loop is skipped
            // and only the /file/print contents fallback is tried.
            val tam = rs?.get("size")?.toLongOrNull() ?: 0L
            leer(api, rs?.get("name").orEmpty(), tam) to tam
        }
        val texto = guardado.first
        var msj = "Respaldo $nombre guardado en el router."
        if (!texto.isNullOrBlank()) {
            val local = File(carpeta, "$nombre.rsc")
            local.writeText(texto)
            // el .rsc queda entero en el router; esta copia de la PC solo tiene lo
            // que el router dejó leer.
            val completo = guardado.second > texto.toByteArray().size + 64
            msj += " Copia en la PC: ${local.absolutePath}" +
                if (completo) " (la copia de la PC está incompleta: el router solo dejó leer " +
                "una parte; el respaldo completo está en el router)."
                else "."
        }
        Sistema.ctx.getSharedPreferences("pinzona", 0).edit()
            .putLong("pcRespaldo_${Rt.cfg?.id}", System.currentTimeMillis()).apply()
        Bitacora.anotar(msj)
        return msj
    }

    /**
     * Saca un backup en el router y trae esa copia real (el .backup, byte a byte) a la PC por
     * FTP, como "Backup" en su web. El FTP del router va en el puerto 21; `-Dpz.ftp` lo cambia.
     */
    suspend fun traerDelRouter(usuario: String? = null, clave: String? = null): String {
        val nombre = "pz-respaldo-" + SimpleDateFormat("yyyyMMdd-HHmm").format(Date())
        Admin.con(usuario, clave) { api ->
            api.comando("/system/backup/save", mapOf("name" to nombre, "dont-encrypt" to "yes"))
        }
        val c = Rt.cfg ?: throw Exception("Primero conecta un router.")
        val datos = withContext(Dispatchers.IO) {
            Ftp.conectar(c.host, usuario ?: c.admin.ifBlank { "admin" }, clave ?: c.claveAdmin,
                System.getProperty("pz.ftp")?.toIntOrNull() ?: 21).use { it.bajar("$nombre.backup") }
        }
        val local = File(carpeta, "$nombre.backup")
        local.writeBytes(datos)
        Bitacora.anotar("Respaldo $nombre traído a la PC")
        return "Respaldo $nombre guardado en el router y copiado a la PC: ${local.absolutePath}"
    }

    /**
     * Lee un archivo del router en bloques con /file/read. Si así no sale nada, prueba
     * con el campo contents de /file/print.
     */
    private fun leer(api: RouterOsApi, ruta: String, tam: Long): String? {
        if (ruta.isBlank()) return null
        try {
            val sb = StringBuilder()
            var off = 0L
            while (off < tam) {
                // The loop stops on a missing reply, a missing data field or an empty chunk. A
                // router that ignores offset therefore cannot spin forever past the reported size.
                val r = api.comando("/file/read", mapOf(
                    "file" to ruta, "offset" to off.toString(), "chunk-size" to "32768",
                )).firstOrNull() ?: break
                val d = r["data"] ?: break
                if (d.isEmpty()) break
                // The offset advances by the UTF-8 byte count of the chunk, not its character
                // count. The router addresses the file in bytes, and multibyte text would
                // otherwise be read twice.
                sb.append(d); off += d.toByteArray().size
            }
            // An empty result from the chunked read falls through to the contents field. An
            // exception there is swallowed so the fallback still runs.
            if (sb.isNotEmpty()) return sb.toString()
        } catch (_: Throwable) {}
        // si /file/read no dio nada, se usa el contenido de /file/print
        return runCatching {
            api.comando("/file/print", mapOf(".proplist" to "contents"), listOf("name=$ruta"))
                .firstOrNull()?.get("contents")
        }.getOrNull()
    }

    /** Restaura un backup del router. El router se reinicia. */
    suspend fun restaurar(nombre: String, usuario: String? = null, clave: String? = null): String {
        Admin.con(usuario, clave) { api ->
            runCatching { api.comando("/system/backup/load", mapOf("name" to nombre, "password" to "")) }
        }
        Bitacora.anotar("Restaurado $nombre")
        return "El router está cargando $nombre y se va a reiniciar. Espera 1 o 2 minutos y vuelve a conectarte."
    }

    /**
     * Sube un .rsc de la PC al router como pz-restaurar.rsc y lo carga con un reset de
     * configuración. Si el router no deja subir el archivo, el error explica cómo hacerlo
     * por Winbox.
     */
    suspend fun restaurarDesdePc(archivo: File, usuario: String? = null, clave: String? = null): String {
        val contenido = archivo.readText()
        // This is a light check only: text of over 50 characters containing a slash passes.
        if (!contenido.contains("/") || contenido.length <= 50)
            throw IllegalArgumentException("Ese archivo no parece un respaldo de MikroTik (.rsc).")
        val nombre = "pz-restaurar.rsc"
        Admin.con(usuario, clave) { api ->
            // limpiar restos de un intento anterior
            runCatching {
                // Any earlier pz-restaurar.rsc is removed first, so /file/add does not clash with
                // an existing file.
                api.comando("/file/print", emptyMap(), listOf("name=$nombre"))
                    .forEach { api.comando("/file/remove", mapOf(".id" to it[".id"].orEmpty())) }
            }
            runCatching {
                api.comando("/file/add", mapOf("name" to nombre, "contents" to contenido))
            }.getOrElse {
                throw Exception(
                    "Este router no deja subir el respaldo por aquí (RouterOS 6 o archivo muy " +
                    "grande). Arrástralo en Winbox → Files y luego en Terminal: " +
                    "/system reset-configuration no-defaults=yes keep-users=yes " +
                    "run-after-reset=${archivo.name}"
                )
            }
            // This is a blocking sleep inside the connection callback. It holds the calling thread
            // for 1.5 s before the reset.
            Thread.sleep(1500)   // deja que el router escriba el archivo a disco
            // Failure is ignored because the router reboots during reset and the connection may
            // drop before any reply.
            runCatching {
                api.comando("/system/reset-configuration", mapOf(
                    "no-defaults" to "yes",
                    "keep-users" to "yes",
                    "skip-backup" to "yes",
                    "run-after-reset" to nombre,
                ))
            }
        }
        Bitacora.anotar("Restaurado desde la PC: ${archivo.name}")
        return "El router se está reiniciando con el respaldo ${archivo.name} " +
            "(1-3 minutos sin internet). Después vuelve a conectarte."
    }

    /** Respaldo automático semanal. */
    suspend fun automatico() {
        // Weekly backup runs only when a router config exists and a password is stored. The clock
        // starts from the last successful hacer() for this router id, so a failed attempt is
        // retried on the next call.
        val cfg = Rt.cfg ?: return
        if (!Admin.hayClave) return
        val prefs = Sistema.ctx.getSharedPreferences("pinzona", 0)
        val ultimo = prefs.getLong("pcRespaldo_${cfg.id}", 0)
        if (System.currentTimeMillis() - ultimo < 7 * 24 * 3600_000L) return
        try { hacer() } catch (e: Throwable) {
            Bitacora.anotar("Respaldo automático falló: ${e.message}")
        }
    }
}
