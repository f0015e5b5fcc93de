package stubs.router

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * FTP del ROUTER DE PRUEBA ([RouterFalso]): USER/PASS con los usuarios de `/user`, TYPE, MKD, CWD,
 * PWD, PASV, PORT (solo hacia 127.0.0.1), STOR, RETR, DELE y QUIT. Lo que se sube queda en el
 * mismo almacén de archivos que muestra `/file/print`.
 */
internal class FtpFalso(private val router: RouterFalso, private val servidor: ServerSocket) {
    val puerto: Int get() = servidor.localPort

    init {
        thread(isDaemon = true, name = "router-falso-ftp") {
            while (true) {
                val s = runCatching { servidor.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { runCatching { atender(it) } } }
            }
        }
    }

    fun parar() { runCatching { servidor.close() } }

    private fun atender(s: Socket) {
        val ent = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
        val sal = s.getOutputStream()
        fun decir(t: String) { sal.write("$t\r\n".toByteArray(Charsets.UTF_8)); sal.flush() }
        decir("220 MikroTik FTP server (MikroTik 7) ready")
        var usuario = ""
        var dentro = false
        var pasivo: ServerSocket? = null
        var activo: InetSocketAddress? = null
        var dir = ""
        fun ruta(p: String) = (if (p.startsWith("/")) p else "$dir/$p").trim('/')
        fun datos(): Socket = pasivo?.use { it.soTimeout = 10000; it.accept() }?.also { pasivo = null }
            ?: activo?.let { Socket().apply { connect(it, 5000) } } ?: throw IllegalStateException()
        while (true) {
            val linea = ent.readLine() ?: return
            val orden = linea.substringBefore(' ').uppercase()
            val arg = linea.substringAfter(' ', "").trim()
            if (!dentro && orden !in setOf("USER", "PASS", "QUIT")) { decir("530 Please login with USER and PASS"); continue }
            // LIST, NLST and other listing commands fall through to 502 here, while RouterOS's FTP
            // server answers them.
            when (orden) {
                "USER" -> { usuario = arg; decir("331 Password required for $arg") }
                "PASS" -> if (router.clavesValidas(usuario, arg)) {
                    dentro = true
                    router.anotar("system,info,account", "user $usuario logged in from ${s.inetAddress.hostAddress} via ftp")
                    decir("230 User $usuario logged in")
                } else {
                    router.anotar("system,error,critical", "login failure for user $usuario from ${s.inetAddress.hostAddress} via ftp")
                    decir("530 Login incorrect")
                }
                "SYST" -> decir("215 UNIX Type: L8")
                "TYPE" -> decir("200 Type set to $arg")
                "NOOP" -> decir("200 NOOP command successful")
                "PWD" -> decir("257 \"/$dir\" is current directory")
                "CWD" -> { dir = ruta(arg); decir("250 CWD command successful") }
                "MKD" -> if (router.archivo(ruta(arg)) != null) decir("550 ${ruta(arg)}: File exists") else {
                    router.escribirArchivo(ruta(arg), "", "directory"); decir("257 \"/${ruta(arg)}\" directory created")
                }
                "PASV" -> {
                    pasivo?.close()
                    // En la dirección por la que entró el control (la del router de la red local, si lo es).
                    val ss = ServerSocket(0, 1, s.localAddress).also { pasivo = it }
                    val ip = s.localAddress.hostAddress.replace('.', ',')
                    decir("227 Entering Passive Mode ($ip,${ss.localPort / 256},${ss.localPort % 256})")
                }
                "PORT" -> {
                    val n = arg.split(',').mapNotNull { it.trim().toIntOrNull() }
                    val ip = n.take(4).joinToString(".")
                    if (n.size != 6 || !InetAddress.getByName(ip).isLoopbackAddress) decir("501 Illegal PORT command")
                    else { activo = InetSocketAddress(ip, n[4] * 256 + n[5]); decir("200 PORT command successful") }
                }
                "STOR" -> {
                    decir("150 Opening BINARY mode data connection for '$arg'")
                    val bytes = runCatching { datos().use { it.getInputStream().readBytes() } }.getOrNull()
                    if (bytes == null) decir("425 Can't open data connection") else {
                        // Uploads are kept as UTF-8 text, so bytes that are not valid UTF-8 are
                        // replaced and RETR returns different bytes. RouterOS stores files byte
                        // for byte.
                        router.escribirArchivo(ruta(arg), String(bytes, Charsets.UTF_8)); decir("226 Transfer complete")
                    }
                }
                "RETR" -> {
                    val f = router.archivo(ruta(arg))
                    if (f == null) decir("550 ${ruta(arg)}: No such file") else {
                        decir("150 Opening BINARY mode data connection for '$arg'")
                        val ok = runCatching { datos().use { it.getOutputStream().write(f["contents"].orEmpty().toByteArray(Charsets.UTF_8)) } }
                        decir(if (ok.isSuccess) "226 Transfer complete" else "425 Can't open data connection")
                    }
                }
                "DELE" -> router.archivo(ruta(arg))?.let { f ->
                    router.quitarArchivo(f); decir("250 DELE command successful")
                } ?: decir("550 ${ruta(arg)}: No such file")
                "QUIT" -> { decir("221 Closing"); return }
                else -> decir("502 Command not implemented")
            }
        }
    }
}
