package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import java.io.File
import java.time.LocalDate

suspend fun prepararWinboxCuerpo(forzar: Boolean): String {
    Extras.carpetaWinbox.mkdirs()
    // El chequeo de actualización se hace máximo una vez por día
    // (centinela con fecha), no en cada arranque.
    val revisado = File(Extras.carpetaWinbox, "revisado.txt")
    val hoy = LocalDate.now().toString()
    // The network is skipped only when Winbox is installed, the call is not forced and the
    // sentinel holds today's date. A missing sentinel or another day triggers a check.
    if (Extras.winboxListo() && !forzar && revisado.takeIf { it.exists() }
            ?.readText() == hoy) return Extras.versionWinbox.orEmpty()
    // If the lookup fails, an installed copy is still returned. With no install, the error
    // propagates.
    val (ver, url) = try {
        Extras.ultimaWinbox()
    } catch (e: Exception) {
        // Si falla la consulta: se usa lo que ya hay.
        if (Extras.winboxListo()) return Extras.versionWinbox.orEmpty() else throw e
    }
    if (!Extras.winboxListo() || ver != Extras.versionWinbox) {
        val dst = File(Extras.carpetaWinbox, "descarga.tmp")
        // Clears any partial file left by an earlier failed run.
        dst.delete()
        Extras.bajarArchivo(url, dst)
        // Se verifica el sha256 y NO se instala si no coincide. Si el
        // .sha256 no se pudo bajar y el archivo no se puede verificar,
        // tampoco se usa.
        val esperado = runCatching {
            // The .sha256 text may be "hash filename", so only the first token is kept, lowercased
            // to match Extras.sha256.
            Extras.bajarTexto("$url.sha256").trim().substringBefore(' ')
                .lowercase()
        }.getOrDefault("")
        // A hex sha256 is 64 characters. A failed .sha256 fetch gives "", which fails here, so
        // unverified files are never installed.
        if (esperado.length != 64 || esperado != Extras.sha256(dst)) {
            dst.delete()
            throw Exception(
                "El Winbox bajado no coincide con la huella oficial de MikroTik. " +
                    "No se usó por seguridad; intenta de nuevo."
            )
        }
        if (Sistema.esMac) Extras.instalarMac(dst) else Extras.instalarWindows(
            dst
        )
        dst.delete()
        Extras.versionWinboxArchivo.writeText(ver)
        Bitacora.anotar("Winbox $ver listo")
    }
    // Reached only on success or when already up to date, so a failed install is retried on the
    // next call.
    revisado.writeText(hoy)
    return Extras.versionWinbox.orEmpty()
}
