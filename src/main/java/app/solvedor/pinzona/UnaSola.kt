package app.solvedor.pinzona

import java.awt.EventQueue
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit

/**
 * Evita que corra más de una copia de PinZona a la vez. A veces una
 * copia queda trabada mientras otra se abrió aparte.
 *
 * La solución: la primera copia toma el candado y guarda su puerto
 * local. Si llega una segunda, se conecta a ese puerto y le pide que
 * se muestre; entonces la segunda se apaga sola.
 */
object UnaSola {

    /**
     * Called on the Swing event thread when a second copy asks to be shown. Volatile because the
     * listener thread reads it while other code may replace it.
     */
    @Volatile
    var mostrar: () -> Unit = {}

    /**
     * Channel and lock stay in these fields so the lock is held for as long as the process lives.
     */
    private var canal: FileChannel? = null
    private var candado: FileLock? = null

    // Este archivo guarda el puerto y el pid, para que otra copia
    // sepa a quién hablarle.
    private val datos: File
        get() = File(Sistema.carpeta, "instancia.txt")

    /**
     * Intenta quedarse como la única copia. Si no puede, le pide a la
     * que ya corre que se muestre y devuelve `false`: este proceso se
     * debe apagar.
     */
    fun tomar(): Boolean {
        if (intentar()) return true

        // A missing or malformed file gives 0 and 0, which skips both the contact and the kill
        // below.
        val (puerto, pid) = runCatching {
            val partes = datos.readText().trim().split(" ")
            partes[0].toInt() to partes[1].toLong()
        }.getOrDefault(0 to 0L)

        // Only an exact "OK" line counts as an answer. Connecting waits up to 1.5 s and reading up
        // to 3 s.
        val respondio = puerto > 0 && runCatching {
            Socket().use { s ->
                s.connect(
                    InetSocketAddress(InetAddress.getLoopbackAddress(), puerto),
                    1500,
                )
                s.soTimeout = 3000
                s.getOutputStream().write("MOSTRAR\n".toByteArray(Charsets.UTF_8))
                BufferedReader(
                    InputStreamReader(s.getInputStream(), Charsets.UTF_8),
                ).readLine() == "OK"
            }
        }.getOrDefault(false)

        if (respondio) {
            Bitacora.anotar("Ya había una copia abierta (pid $pid): se le pidió que se mostrara")
            return false
        }

        // Hay candado pero no responde: está trabada. La cerramos para
        // quedarnos nosotros.
        Bitacora.anotar("Había una copia trabada (pid $pid): se cierra")
        // The process is killed only if its command mentions java or PinZona, then we wait up to 5
        // s for it to exit.
        if (pid > 0) ProcessHandle.of(pid).ifPresent {
            val c = it.info().command().orElse("")
            if (c.contains("java", ignoreCase = true) || c.contains("PinZona", ignoreCase = true)) {
                it.destroyForcibly()
            runCatching { it.onExit().get(5, TimeUnit.SECONDS) }
            }
        }
        // Ten tries 300 ms apart, about 3 s in total, for the system to release the lock of the
        // killed process.
        repeat(10) {
            if (intentar()) return true
            Thread.sleep(300)
        }
        Bitacora.anotar("No se pudo tomar el candado; se sigue igual")
        // Returns true even without the lock, so the program starts anyway.
        return true
    }

    private fun intentar(): Boolean = runCatching {
        val archivo = File(Sistema.carpeta, "instancia.lock").toPath()
        val c = FileChannel.open(
            archivo,
            StandardOpenOption.CREATE, StandardOpenOption.WRITE,
        )
        // A null from tryLock means another process holds the lock. The channel is closed so it is
        // not left open.
        val lock = c.tryLock() ?: run {
            c.close()
            return@runCatching false
        }
        canal = c
        candado = lock

        // Puerto local, para que la segunda copia nos hable.
        val srv = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // Written only after taking the lock, so the port and pid belong to the copy that holds
        // it. The format is "port pid".
        datos.writeText("${srv.localPort} ${ProcessHandle.current().pid()}")

        Thread({
            // Each connection is inside runCatching, so a failed client does not end the loop.
            while (true) runCatching {
                srv.accept().use { s ->
                    s.soTimeout = 3000
                    val pedido = BufferedReader(
                        InputStreamReader(s.getInputStream(), Charsets.UTF_8),
                    ).readLine()
                    if (pedido == "MOSTRAR") {
                        EventQueue.invokeLater { mostrar() }
                        // The OK only confirms the request was queued, not that the window is
                        // already shown.
                        s.getOutputStream().write("OK\n".toByteArray(Charsets.UTF_8))
                    }
                }
            }
        }, "pinzona-una-sola").apply {
            // Daemon, so this thread never keeps the JVM alive.
            isDaemon = true
            start()
        }
        true
    }.getOrDefault(false)
}
