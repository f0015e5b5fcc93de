package app.solvedor.pinzona.mikrotik

import android.os.Build
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Homologar = preparar un MikroTik para que PinZona lo pueda adoptar.
 */
object Homologar {
    private const val GRUPO = "pinzona"
    // Rol mínimo: leer, escribir, API y test; todo lo demás negado.
    internal const val POLITICA =
        "read,write,api,test,!local,!telnet,!ssh,!ftp,!reboot,!policy,!winbox,!password,!web,!sniff,!sensitive,!romon"

    // Usuario por equipo: "pz-" + los últimos 8 caracteres alfanuméricos de [equipo] (o "tel")
    // + "-" + un sufijo de 3 caracteres al azar.
    internal fun usuarioParaEste(equipo: String): String {
        // Symbols are removed before the last 8 are kept, so "SM-G991B" gives "SMG991B"; if
        // nothing is left, "tel" is used.
        val m = equipo.replace(Regex("[^A-Za-z0-9]"), "").takeLast(8).ifBlank { "tel" }
        val r = SecureRandom()
        // The alphabet leaves out l, o, 0 and 1 so the suffix reads without ambiguity.
        val a = "abcdefghijkmnpqrstuvwxyz23456789"
        // Three symbols from 32 give 32768 combinations, which lowers the chance of clashing with
        // an existing user of the same device.
        val arb = (1..3).map { a[r.nextInt(a.length)] }.joinToString("")
        return "pz-$m-$arb"
    }

    /** Clave de 24 caracteres al azar, sin I, O, l, 0 ni 1. */
    fun claveAzar(): String {
        val r = SecureRandom()
        val c = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        // 24 symbols from a 57-character alphabet give about 140 bits of randomness.
        return (1..24).map { c[r.nextInt(c.length)] }.joinToString("")
    }

    /**
     * Homologa el MikroTik [host] con el admin [usuario]/[clave].
     * El usuario pz-<equipo> se crea solo si [crearUsuario].
     */
    suspend fun hacer(host: String, puerto: Int, usuario: String, clave: String, portal: PortalConfig? = null, activarPortal: Boolean = true, crearUsuario: Boolean = true, equipo: String = Build.MODEL ?: "", tunel: String = "", token: String = ""): Homologado = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because the work uses blocking sockets.
        try {
            hacerHomologacion(tunel, token, host, usuario, clave, puerto, crearUsuario, equipo, portal, activarPortal)
        } finally {
            // Avisa el fin de la ronda, con éxito o con error.
            Avisar.finRonda()
        }
    }
}
