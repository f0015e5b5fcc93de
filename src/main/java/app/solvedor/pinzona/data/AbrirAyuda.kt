/*
 * Makes sure a remote-help executable whose SHA-256 matches one fixed value sits in Ayuda.carpeta,
 * then launches it on Windows; other systems go to Ayuda.abrirMac. A matching bundled copy next to
 * the app's code location is used before any download, and the download is checked against the
 * same hash and deleted on mismatch. Progress goes to Ayuda.estado, failures to Ayuda.error and
 * the log.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.Sistema

import java.io.File

import kotlinx.coroutines.CoroutineScope

// Prepara el ejecutable de RustDesk (incluido o bajado, verificado por SHA-256) y lo abre.
internal suspend fun CoroutineScope.abrirAyuda() {
    // Cleared first so values from an earlier attempt don't remain.
    Ayuda.error = null
    Ayuda.id = null
    try {
        if (Sistema.esWindows) {
            val exe = java.io.File(Ayuda.carpeta, "rustdesk-licensed-${Ayuda.config}.exe")
            // Any failure resolving the code location gives null, which just skips the bundled
            // copy.
            val incluido = runCatching {
                java.io.File(
                    java.io.File(Ayuda::class.java.protectionDomain.codeSource.location.toURI()).parentFile,
                    "ayuda/rustdesk.exe"
                )
            }.getOrNull()

            // Copies only when the target is missing or wrong and the bundled file itself matches,
            // so a good existing file is never overwritten.
            if (
                (!exe.exists() || Ayuda.sha256(exe) != "523ba0efbf62a21739961b62c7daaffb44d3da86139c546b364fd4e1333ed249")
                && incluido != null && incluido.exists()
                && Ayuda.sha256(incluido) == "523ba0efbf62a21739961b62c7daaffb44d3da86139c546b364fd4e1333ed249"
            ) incluido.copyTo(exe, overwrite = true)

            // Rechecked after the copy, so the download runs only when neither the existing nor
            // the bundled file passed.
            if (!exe.exists() || Ayuda.sha256(exe) != "523ba0efbf62a21739961b62c7daaffb44d3da86139c546b364fd4e1333ed249") {
                Ayuda.estado = "Bajando el programa de ayuda (25 MB)…"
                Ayuda.bajar("https://github.com/rustdesk/rustdesk/releases/download/1.5.3/rustdesk-1.5.3-x86_64.exe", exe)
                if (Ayuda.sha256(exe) != "523ba0efbf62a21739961b62c7daaffb44d3da86139c546b364fd4e1333ed249") {
                    exe.delete()
                    throw Exception("El archivo bajado no es el original. Intenta otra vez.")
                }
            }

            Ayuda.estado = "Abriendo…"
            // start with an empty title argument launches the program on its own, and output is
            // discarded so nothing waits on the pipes.
            ProcessBuilder("cmd", "/c", "start", "\"\"", exe.absolutePath)
                .directory(Ayuda.carpeta)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            Registro.anotar("Ayuda remota abierta")
            Ayuda.estado = "Listo: se abrió la ventana de ayuda remota. " +
                "Copia tu ID y la clave que salen ahí y mándaselos a soporte."
        } else {
            Ayuda.abrirMac()
        }
    } catch (e: Exception) {
        // Progress and status are cleared so only the error shows.
        Ayuda.avance = null
        Ayuda.estado = null
        Ayuda.error = e.message ?: "No se pudo abrir la ayuda remota. Revisa tu internet."
        Registro.anotar("Ayuda remota: ${e.message}")
    }
}
