package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.mikrotik.Remoto
import java.io.File
import kotlinx.coroutines.launch

/** Abre Winbox con el host adecuado (red local o acceso remoto) y le pasa
 *  el usuario y, si la hay, la clave del admin. */
suspend fun abrirWinboxCon(c: RouterConfig?): String {
    // Fails before any install or tunnel work when no router is given.
    c ?: throw Exception("Primero conecta un router.")
    prepararWinboxCuerpo(false)
    // Si esta PC está en la red del router, va directo.
    // Si no, va por el túnel del acceso remoto, que se activa solo.
    val enRed = AdaptadoresPc.enRedDe(c.host)
    val host = if (enRed || c.tunel.isBlank()) c.host
    else {
        // Switches the active router only when it differs, so an already active one keeps its
        // state.
        if (Rt.cfg?.id != c.id) Rt.usar(c).also {
            // de fondo: no bloquea el botón
            Rt.fondo.launch { refrescarRemoto() }
        }
        // The host given to Winbox uses the winbox port reported by this door.
        val p = Rt.puerta("abrir", 60)
        "${Remoto.HOST}:${p.winbox}"
    }
    if (!enRed && c.tunel.isBlank()) Bitacora.anotar(
        "Winbox: esta PC no parece estar en la red de ${c.host} y el router no tiene acceso remoto"
    )
    // La clave va por argumentos.
    val args = buildList {
        add(host)
        // A blank user falls back to "admin". A blank password is left out entirely, so Winbox
        // asks for it.
        add(c.admin.ifBlank { "admin" })
        if (c.claveAdmin.isNotBlank()) add(c.claveAdmin)
    }
    val comando =
        if (!Sistema.esMac) listOf(Extras.exeWinbox.absolutePath) + args
        else {
            // Se toma el ejecutable real que quedó dentro del .app.
            val exe = File(Extras.appWinbox, "Contents/MacOS").listFiles()
                ?.firstOrNull { it.canExecute() }
                ?: throw Exception(
                    "Winbox no quedó bien instalado. Toca \"Buscar actualización de Winbox\"."
                )
            listOf(exe.absolutePath) + args
        }
    // Output and errors are discarded so the child process never stalls on unread pipes. The
    // working folder is the Winbox folder on macOS and the exe's own folder elsewhere.
    ProcessBuilder(comando).directory(
        if (Sistema.esMac) Extras.carpetaWinbox else Extras.exeWinbox.parentFile
    ).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    Bitacora.anotar("Winbox abierto en $host")
    // The message adds the remote-access note only when the tunnel was used, and a warning when
    // neither the local network nor a tunnel is available.
    return "Winbox abierto en $host" +
        (if (!enRed && c.tunel.isNotBlank()) " (por el acceso remoto)" else "") +
        (
        if (c.claveAdmin.isBlank()) ". Escribe la clave del admin."
        else "."
    ) +
        (
        if (!enRed && c.tunel.isBlank())
            " Ojo: esta computadora no parece estar en la red del router; si no conecta, activa el acceso remoto."
        else ""
    )
}
