package app.solvedor.pinzona.mikrotik

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

// Cliente FTP mínimo (pasivo o activo) para subir archivos al router, sobre java.net.Socket.
class Ftp private constructor(private val socket: Socket, private val host: String) : AutoCloseable {
    private val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
    private val writer: OutputStream = socket.getOutputStream()

    private fun leer(): Pair<Int, String> {
        val primera = reader.readLine() ?: throw Exception("FTP: el router cerró la conexión")
        val codigo = primera.take(3).toIntOrNull() ?: throw Exception("FTP: respuesta rara")
        var l = primera
        // Multilínea: "NNN-" hasta la línea "NNN ".
        if (primera.length > 3 && primera[3] == '-') {
            // Stops at the first line that starts with the same code and a space; a closed
            // connection ends the loop and returns the last line read.
            do { l = reader.readLine() ?: break } while (!l.startsWith("$codigo "))
        }
        // For a multi-line reply the returned text is the closing line, not the first one.
        return codigo to l
    }

    private fun esperar(vararg ok: Int): Pair<Int, String> {
        val (c, l) = leer()
        // With no accepted codes given, any reply is accepted.
        if (ok.isNotEmpty() && c !in ok) throw Exception("FTP: $l")
        return c to l
    }

    private fun cmd(c: String, vararg ok: Int): Pair<Int, String> {
        writer.write((c + "\r\n").toByteArray(Charsets.UTF_8)); writer.flush()
        return esperar(*ok)
    }

    /** Crea una carpeta en el router; cualquier error se ignora. */
    fun carpeta(ruta: String) { runCatching { cmd("MKD $ruta") } }

    /** Sube [datos] como [ruta]. Pasivo primero, activo si el pasivo falla. */
    fun subir(ruta: String, datos: ByteArray) {
        // Any PASV failure, including a refused or timed-out connect, makes this null and falls
        // back to active mode.
        val pasivo = runCatching { pasivo() }.getOrNull()

        if (pasivo != null) {
            // Closing the data socket marks the end of the file, so the final reply is only read
            // after it closes.
            pasivo.use { ds ->
                cmd("STOR $ruta", 150, 125)
                ds.getOutputStream().apply { write(datos); flush() }
            }
        } else {
            ServerSocket(0).use { ss ->
                ss.soTimeout = 10000
                // Anunciamos [ipActivo] si se asignó; si no, la IP local de la conexión de control.
                val ip = (ipActivo ?: socket.localAddress.hostAddress).replace('.', ',')
                // The local port is split into high and low bytes, so port 5001 is sent as
                // "19,137".
                cmd("PORT $ip,${ss.localPort / 256},${ss.localPort % 256}", 200)
                cmd("STOR $ruta", 150, 125)
                // Waits up to 10 seconds for the router to connect back.
                ss.accept().use { ds -> ds.getOutputStream().apply { write(datos); flush() } }
            }
        }
        // The transfer is only complete once the router answers 226 or 250.
        esperar(226, 250)
    }

    /** Abre la conexión de datos en modo pasivo. */
    private fun pasivo(): Socket {
        val p = cmd("PASV", 227).second
        // Only the last two of the six numbers are used; the data connection goes to the
        // control host, not to the address in the reply.
        val m = Regex("""(\d+),(\d+),(\d+),(\d+),(\d+),(\d+)""").find(p)?.groupValues?.drop(1)
            ?: throw Exception("FTP: el router no dio puerto de datos")
        val n = m.map { it.toInt() }
        // The port is high*256+low, so "…,19,137" gives 19*256+137 = 5001.
        return Socket().apply { connect(InetSocketAddress(host, n[4] * 256 + n[5]), 5000) }
    }

    /** Baja [ruta] del router tal cual (modo pasivo). */
    fun bajar(ruta: String): ByteArray {
        val datos = pasivo().use { ds ->
            cmd("RETR $ruta", 150, 125)
            ds.getInputStream().readBytes()
        }
        esperar(226, 250)
        return datos
    }

    // IP que se anuncia al router en modo activo; null = usar la IP local del socket de control.
    var ipActivo: String? = null

    override fun close() {
        runCatching { cmd("QUIT") }
        runCatching { socket.close() }
    }

    companion object {
        /** Conecta y autentica (USER → 230, o 331 → PASS → 230). */
        fun conectar(host: String, usuario: String, clave: String, puerto: Int = 21, tiempoMs: Int = 8000): Ftp {
            // The 15-second read timeout also bounds each wait for a reply.
            val socket = Socket().apply { connect(InetSocketAddress(host, puerto), tiempoMs); soTimeout = 15000 }
            val ftp = Ftp(socket, host)
            ftp.esperar(220)
            val (cu, _) = ftp.cmd("USER $usuario")
            // A 230 reply to USER means no password was needed.
            if (cu == 331) ftp.cmd("PASS $clave", 230)
            else if (cu != 230) throw Exception("FTP: el router no aceptó el usuario")
            // Binary mode keeps the uploaded bytes from being changed in transfer.
            ftp.cmd("TYPE I", 200)
            return ftp
        }
    }
}
