package app.solvedor.pinzona.data

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.AdaptadoresPc.Adaptador
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Pasa a automática (DHCP) una tarjeta que tiene la IP puesta a mano y por eso no
 * puede hablar con el router.
 *
 * Antes de tocar nada guarda la IP que traía la tarjeta en un .txt de PinZona: si
 * el técnico tenía esa IP fija por una razón, puede volver exacto a mano
 * (Configuración → Red e Internet → la tarjeta → Editar → Manual).
 *
 * Windows pide confirmación (UAC) porque cambiar la IP pide administrador.
 */
suspend fun AdaptadoresPc.ponerTarjetaAutomatica(a: Adaptador): String = withContext(Dispatchers.IO) {
    // Copia de la IP de la tarjeta en un TXT, para volver exacto a mano si la PC
    // necesitaba esa IP fija.
    val rastro = buildString {
        appendLine(
            "Tarjeta de red \"${a.nombre}\" de esta PC, ANTES de que PinZona la " +
                "pasara a automática (${SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date())}):",
        )
        // A blank value prints as a dash, so each line of the backup still shows its label.
        appendLine("  IP: ${a.ipsTexto.ifBlank { "—" }}")
        appendLine("  Puerta de enlace: ${a.puerta ?: "—"}")
        appendLine("  DNS: ${a.dns.joinToString().ifBlank { "—" }}")
        appendLine(
            "Para volver a ponerla así: Configuración → Red e Internet → ${a.nombre} → " +
                "Asignación de IP → Editar → Manual.",
        )
    }
    // Characters other than letters, digits, space, underscore and hyphen are dropped, so the
    // adapter name cannot add path separators; "Wi-Fi (2)" becomes "ip-anterior-Wi-Fi 2.txt".
    val respaldo = File(
        Sistema.carpeta,
        "ip-anterior-${a.nombre.replace(Regex("[^A-Za-z0-9 _-]"), "")}.txt",
    )
    // The backup is written before anything changes and replaces an earlier backup for the same
    // adapter name.
    respaldo.writeText(rastro)
    Bitacora.anotar("Tarjeta ${a.nombre} con IP manual ${a.ipsTexto}: se pasa a automática")

    // With "&", cmd runs each command even if the one before it failed, so the DNS and renew steps
    // still run after an address error.
    val cmd = "netsh interface ipv4 set address name=${a.indice} source=dhcp & " +
        "netsh interface ipv4 set dnsservers name=${a.indice} source=dhcp & " +
        "ipconfig /renew"
    // Se lanza elevado (RunAs); si el usuario no da permiso, PowerShell sale con 5.
    val ps = "try { Start-Process cmd -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList '/c " +
        cmd + "'; exit 0 } catch { exit 5 }"
    val p = ProcessBuilder(
        "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", ps,
    ).redirectErrorStream(true).start()
    // The output is read to the end before waitFor, so a full output pipe cannot stall the child
    // process.
    p.inputStream.bufferedReader().readText()
    // Any non-zero exit, including 5 from the catch when permission is refused, is reported as the
    // permission being denied.
    if (p.waitFor() != 0) {
        throw Exception("No se cambió: hay que darle \"Sí\" a la ventanita de Windows que pide permiso.")
    }
    // Si Windows no lo dejó, se avisa en vez de dar un éxito falso.
    val ahora = AdaptadoresPc.leer().find { it.indice == a.indice }
    // If the adapter no longer appears in the fresh list, ahora is null and no error is raised.
    if (ahora != null && !ahora.dhcp) {
        throw Exception(
            "Windows no dejó cambiar la tarjeta \"${a.nombre}\". Ponla en automático a " +
                "mano: Configuración → Red e Internet → ${a.nombre} → Asignación de IP → " +
                "Automática (DHCP).",
        )
    }
    "Ojo, técnico: la tarjeta de red \"${a.nombre}\" de esta PC tenía la IP puesta a mano " +
        "(${a.ipsTexto}${a.puerta?.let { ", puerta $it" }.orEmpty()}) y no podía hablar con " +
        "el router. PinZona la pasó a AUTOMÁTICA. Si esta PC necesita esa IP fija para otra " +
        "cosa, vuelve a ponerla después (los datos quedaron guardados en " +
        "${respaldo.absolutePath})."
}
