/*
 * Runs router maintenance jobs and keeps a local copy of Winbox up to date. Each router job runs
 * its API commands inside an Admin.con block, then logs a line with Bitacora and returns a message
 * for the user. The speed test and the Winbox launch are handed to velocidadCuerpo and
 * abrirWinboxCon on the IO dispatcher. prepararWinbox ties the Winbox helpers together:
 * ultimaWinbox finds the newest link, and bajarArchivo downloads it. instalarWindows or
 * instalarMac then unpack it beside the old copy and check it with firmaMikrotik before swapping
 * it in, and version.txt records which version is installed.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Trabajos extra del router: actualizar, reiniciar, medir la velocidad y preparar Winbox.
 */
object Extras {

    // ─────────────────────────────── VERSIONES Y ACTUALIZACIÓN ───────────────────────────────

    data class Versiones(
        val canal: String,
        val instalada: String,
        val ultima: String,
        val estado: String,
        val firmware: String,
        val firmwareNuevo: String,
    ) {
        /**
         * A non-blank latest version that differs from the installed one counts as an update, by
         * plain string comparison; for example, installed 7.14 and latest 7.15 gives true, and a
         * blank latest gives false.
         */
        val hayRouterOs get() = ultima.isNotBlank() && ultima != instalada
        val hayFirmware get() = firmwareNuevo.isNotBlank() && firmwareNuevo != firmware
    }

    /** Revisa en el router la versión de RouterOS y el firmware. */
    suspend fun versiones(usuario: String? = null, clave: String? = null): Versiones =
        Admin.con(usuario, clave) { api ->
            runCatching { api.comando("/system/package/update/check-for-updates") }
            // Waits four seconds so the check started above can fill in latest-version before it
            // is printed; the thread is blocked meanwhile.
            Thread.sleep(4000)
            // Only the first printed record is used; if there is none, every field falls back to
            // an empty string.
            val u = api.comando("/system/package/update/print").firstOrNull().orEmpty()
            // A failing routerboard query only leaves the firmware fields empty instead of
            // aborting the whole result.
            val rb = runCatching { api.comando("/system/routerboard/print").firstOrNull() }.getOrNull().orEmpty()
            Versiones(
                canal = u["channel"].orEmpty(),
                instalada = u["installed-version"].orEmpty(),
                ultima = u["latest-version"].orEmpty(),
                estado = u["status"].orEmpty(),
                firmware = rb["current-firmware"].orEmpty(),
                firmwareNuevo = rb["upgrade-firmware"].orEmpty(),
            )
        }

    /** Baja e instala RouterOS nueva (el router se reinicia solo, tarda unos minutos). */
    suspend fun actualizarRouterOs(usuario: String? = null, clave: String? = null): String {
        // The install command is wrapped in runCatching, so the log line and message follow even
        // when the command fails.
        Admin.con(usuario, clave) { api ->
            // Si la orden falla, el error se ignora.
            runCatching { api.comando("/system/package/update/install") }
        }
        Bitacora.anotar("RouterOS: instalar versión nueva")
        return "El router está bajando la versión nueva y se va a reiniciar solo (2 a 5 minutos sin internet). Después actualiza también el firmware."
    }

    /** Actualiza el firmware del router y lo reinicia. */
    suspend fun actualizarFirmware(usuario: String? = null, clave: String? = null): String {
        // Unlike the install, a failing upgrade command throws out of this block, so there is no
        // reboot, no log line and no message.
        Admin.con(usuario, clave) { api ->
            api.comando("/system/routerboard/upgrade")
            // Pauses two seconds between the firmware upgrade and the reboot; errors from the
            // reboot itself are ignored.
            Thread.sleep(2000)
            runCatching { api.comando("/system/reboot") }
        }
        Bitacora.anotar("Firmware actualizado y reinicio")
        return "Firmware actualizado. El router se está reiniciando (1-2 minutos)."
    }

    /** Reinicia el router. */
    suspend fun reiniciar(usuario: String? = null, clave: String? = null): String {
        // Errors from the reboot command are swallowed, so the log line and message follow either
        // way.
        Admin.con(usuario, clave) { api ->
            runCatching { api.comando("/system/reboot") }
        }
        Bitacora.anotar("Reinicio del router")
        return "El router se está reiniciando (1-2 minutos sin internet)."
    }

    // ───────────────────────────────────── VELOCIDAD ─────────────────────────────────────

    data class Velocidad(
        val pcBajada: Double?,
        val pingGoogle: String?,
        val pingAntena: String?,
        val perdida: Int?,
    )

    /**
     * Runs the measurement on the IO dispatcher; avance is passed on to velocidadCuerpo unchanged.
     */
    suspend fun velocidad(avance: (String) -> Unit): Velocidad = withContext(Dispatchers.IO) {
        velocidadCuerpo(avance)
    }

    // ───────────────────────── VENTANITA PARA ENTRAR AL ROUTER A MANO ─────────────────────────

    internal val carpetaWinbox: File get() = File(Sistema.carpeta, "winbox")
    /**
     * The Windows program lives inside app/, which instalarWindows replaces as a whole.
     */
    internal val exeWinbox get() = File(carpetaWinbox, "app/WinBox.exe")
    /**
     * On Mac the whole bundle is the installed item, replaced by instalarMac.
     */
    internal val appWinbox get() = File(carpetaWinbox, "WinBox.app")
    /**
     * Written only after an install returns, so it names the version now in app/ or WinBox.app.
     */
    internal val versionWinboxArchivo get() = File(carpetaWinbox, "version.txt")

    /** Versión de Winbox que ya tenemos guardada, si hay alguna. */
    val versionWinbox: String?
        get() = versionWinboxArchivo.takeIf { it.exists() }?.readText()?.trim()

    /**
     * On Mac, ready means Contents/MacOS lists at least one file; on Windows, the exe must exist
     * and be larger than 500,000 bytes, so an empty or cut-off file does not count.
     */
    internal fun winboxListo(): Boolean =
        if (Sistema.esMac) appWinbox.resolve("Contents/MacOS").listFiles()?.isNotEmpty() == true
        else exeWinbox.exists() && exeWinbox.length() > 500_000

    /** Lee una página de internet y la devuelve como texto. */
    internal fun bajarTexto(u: String): String {
        // The cast to HttpURLConnection throws for any non-HTTP(S) URL.
        val conn = URL(u).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("User-Agent", "PinZona")
        // The whole body is read into memory; an HTTP error status makes inputStream throw, and
        // the connection is closed either way.
        return try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
    }

    /** Baja un archivo grande a la carpeta que le digamos. Devuelve cuántos bytes bajó. */
    internal fun bajarArchivo(u: String, destino: File): Long {
        val conn = URL(u).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        // This timeout limits each stall in the read, not the total download time.
        conn.readTimeout = 60_000
        conn.setRequestProperty("User-Agent", "PinZona")
        // Returns the byte count from copyTo; destino is overwritten from the start.
        return try { conn.inputStream.use { i -> destino.outputStream().use { o -> i.copyTo(o) } } }
        finally { conn.disconnect() }
    }

    /** Huella SHA-256 de un archivo, en hexadecimal. */
    internal fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            var leido: Int
            // Feeds 64 KiB chunks until read returns -1 at the end of the file.
            while (input.read(buf).also { leido = it } > 0) md.update(buf, 0, leido)
        }
        // Each byte becomes two lowercase hex digits, for example -1 becomes ff, giving 64
        // characters in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Pregunta en la página de MikroTik cuál es la última Winbox y su dirección de bajada. */
    internal fun ultimaWinbox(): Pair<String, String> {
        val html = bajarTexto("https://mikrotik.com/download/winbox/")
        // Chooses the file name for this machine: the dmg on Mac, the arm64 zip when os.arch
        // contains aarch64, otherwise the plain Windows zip.
        val archivo = if (Sistema.esMac) "WinBox.dmg"
            else if (System.getProperty("os.arch").contains("aarch64")) "WinBox_Windows_arm64.zip"
            else "WinBox_Windows.zip"
        // Cada versión aparece como .../routeros/winbox/4.0.1/WinBox_Windows.zip
        val enlaces = Regex(
            """https://download\.mikrotik\.com/routeros/winbox/([0-9][0-9.a-z]*)/${Regex.escape(archivo)}(?=["'<\s])"""
        ).findAll(html).toList()
        // Scores each version as major*1,000,000 + minor*1,000 + patch, with letters dropped from
        // each part. For example, 4.0.1 scores 4,000,001 and 3.41 scores 3,041,000, so 4.0.1 wins;
        // missing parts count as 0.
        val mejor = enlaces.maxByOrNull { m ->
            val partes = m.groupValues[1].split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
            (partes.getOrNull(0) ?: 0) * 1_000_000 + (partes.getOrNull(1) ?: 0) * 1_000 + (partes.getOrNull(2) ?: 0)
        } ?: throw Exception("No encontré Winbox en la página de MikroTik. Revisa el internet e intenta de nuevo.")
        // Returns the version text and the full matched download URL.
        return mejor.groupValues[1] to mejor.value
    }

    /**
     * Revisa que el programa bajado tenga una firma válida de MikroTik.
     */
    private fun firmaMikrotik(f: File): Boolean {
        val salida: String
        val aprobado: Boolean
        if (Sistema.esWindows) {
            // Single quotes in the path are doubled so it stays one PowerShell literal; the output
            // is Status|Subject in UTF-8.
            val ps = "[Console]::OutputEncoding=[Text.Encoding]::UTF8; " +
                "(Get-AuthenticodeSignature -LiteralPath '${f.absolutePath.replace("'", "''")}') | " +
                "ForEach-Object { \"\$(\$_.Status)|\$(\$_.SignerCertificate.Subject)\" }"
            val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", ps)
                .redirectErrorStream(true).start()
            // Output is read before waitFor so the child process cannot stall on a full pipe.
            salida = p.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
            p.waitFor()
            Bitacora.anotar("Firma de Winbox: $salida")
            // Approval needs the status to start with Valid and the subject to match the signer
            // pattern, ignoring case.
            aprobado = salida.startsWith("Valid") && salida.contains(Regex("Mikrot.{1,2}kls", RegexOption.IGNORE_CASE))
        } else {
            // En Mac, codesign muestra quién firmó la app y revisa que esté íntegra.
            val p = ProcessBuilder("codesign", "-dvv", f.absolutePath).redirectErrorStream(true).start()
            salida = p.inputStream.bufferedReader(Charsets.UTF_8).readText()
            p.waitFor()
            // A zero exit code from the strict, deep verify means the bundle is intact.
            val integra = ProcessBuilder("codesign", "--verify", "--deep", "--strict", f.absolutePath)
                .redirectErrorStream(true).start().waitFor() == 0
            val datos = salida.lines().filter { it.startsWith("Authority=") || it.startsWith("TeamIdentifier=") }
            Bitacora.anotar("Firma de Winbox (Mac): ok=$integra · " + datos.joinToString(" · "))
            // Both checks must pass: the bundle must verify, and the -dvv output must match the
            // signer pattern.
            aprobado = integra && salida.contains(Regex("Mikrot.{1,2}kls", RegexOption.IGNORE_CASE))
        }
        return aprobado
    }

    /**
     * Descarga (si hace falta) la Winbox de MikroTik y devuelve el programa listo para abrir.
     * La primera vez tarda según el internet.
     */
    suspend fun prepararWinbox(forzar: Boolean = false): String = withContext(Dispatchers.IO) {
        // ¿Ya tenemos la última? Si la página no responde, usamos la que ya tenemos.
        val (version, direccion) = try { ultimaWinbox() } catch (e: Exception) {
            // If the page cannot be read, an existing ready copy is returned as it is; if there is
            // none, the error goes to the caller.
            if (winboxListo()) return@withContext "✅ " +
                (if (Sistema.esMac) appWinbox else exeWinbox).absolutePath
            throw e
        }
        // Skips the download only when not forced, a ready copy exists, and the stored version
        // equals the page's; for example, stored 4.0.1 and page 4.0.1 returns at once.
        if (!forzar && winboxListo() && versionWinbox == version)
            return@withContext "✅ ${(if (Sistema.esMac) appWinbox else exeWinbox).absolutePath}"

        carpetaWinbox.mkdirs()
        // The download always goes to this name, overwriting any leftover file from an earlier
        // run.
        val bajado = File(carpetaWinbox, if (Sistema.esMac) "WinBox.dmg" else "WinBox_Windows.zip")
        bajarArchivo(direccion, bajado)

        // El Winbox nuevo aparece al lado del viejo y solo entonces tomamos su lugar,
        // así nunca dejamos la carpeta a medias si algo falla.
        if (Sistema.esMac) instalarMac(bajado) else instalarWindows(bajado)
        // Written only after the install returns, so a failed install keeps the old version text.
        versionWinboxArchivo.writeText(version)
        // The package is deleted only on success; an exception above leaves it in the folder.
        bajado.delete()
        "✅ ${(if (Sistema.esMac) appWinbox else exeWinbox).absolutePath}"
    }

    internal fun instalarWindows(zip: File) {
        val nuevo = File(carpetaWinbox, "app-nuevo")
        // Clears any staging folder left behind by an earlier failed run.
        nuevo.deleteRecursively(); nuevo.mkdirs()
        ZipFile(zip).use { z ->
            for (entry in z.entries()) {
                val destino = File(nuevo, entry.name).canonicalFile
                // Entries whose canonical path falls outside the staging folder, such as names
                // with ../, are skipped.
                if (!destino.path.startsWith(nuevo.canonicalPath + File.separator)) continue // nadie se sale de la carpeta
                if (entry.isDirectory) { destino.mkdirs(); continue }
                destino.parentFile.mkdirs()
                z.getInputStream(entry).use { i -> destino.outputStream().use { o -> i.copyTo(o) } }
            }
        }
        val exe = File(nuevo, "WinBox.exe")
        // Each failure removes the staging folder, so the installed app/ stays untouched.
        if (!exe.exists()) { nuevo.deleteRecursively(); throw Exception("El paquete de Winbox no trae WinBox.exe.") }
        if (!firmaMikrotik(exe)) {
            nuevo.deleteRecursively()
            throw Exception("El Winbox bajado no tiene la firma de MikroTik. No se usó por seguridad.")
        }
        val viejo = File(carpetaWinbox, "app")
        // deleteRecursively returns false when some file cannot be removed, which stops the update
        // before the rename.
        if (viejo.exists() && !viejo.deleteRecursively())
            throw Exception("Cierra Winbox para poder actualizarlo y vuelve a intentar.")
        nuevo.renameTo(viejo)
        // Removes a winbox64.exe lying directly in the winbox folder, if there is one.
        File(carpetaWinbox, "winbox64.exe").delete()
    }

    internal fun instalarMac(dmg: File) {
        val punto = File(carpetaWinbox, "montaje"); punto.deleteRecursively(); punto.mkdirs()
        // Mounts the image read-only at that folder, hidden from the Finder and without opening
        // it; a nonzero exit stops the install.
        if (correrComando("hdiutil", "attach", "-nobrowse", "-readonly", "-noautoopen",
                "-mountpoint", punto.absolutePath, dmg.absolutePath) != 0)
            throw Exception("No se pudo abrir el paquete de Winbox.")
        try {
            // Takes the first .app found at the top level of the mounted image.
            val app = punto.listFiles()?.firstOrNull { it.name.endsWith(".app") }
                ?: throw Exception("El paquete de Winbox no trae la app.")
            val nuevo = File(carpetaWinbox, "WinBox.nuevo.app"); nuevo.deleteRecursively()
            // ditto copies the bundle to a staging name beside the installed one.
            if (correrComando("ditto", app.absolutePath, nuevo.absolutePath) != 0)
                throw Exception("No se pudo copiar Winbox.")
            if (!firmaMikrotik(nuevo)) {
                nuevo.deleteRecursively()
                throw Exception("El Winbox bajado no tiene la firma de MikroTik. No se usó por seguridad.")
            }
            appWinbox.deleteRecursively()
            nuevo.renameTo(appWinbox)
        } finally {
            // Detaches the image and removes the mount point whether the install succeeded or
            // threw.
            correrComando("hdiutil", "detach", punto.absolutePath, "-force")
            punto.deleteRecursively()
        }
    }

    private fun correrComando(vararg c: String): Int {
        val p = ProcessBuilder(*c).redirectErrorStream(true).start()
        // Drains the merged output so the process cannot block on a full pipe before waitFor.
        p.inputStream.readBytes()
        // Returns the exit code; callers treat 0 as success.
        return p.waitFor()
    }

    /**
     * Defaults to Rt.cfg and runs abrirWinboxCon on the IO dispatcher.
     */
    suspend fun abrirWinbox(c: RouterConfig? = Rt.cfg): String = withContext(Dispatchers.IO) {
        abrirWinboxCon(c)
    }
}
