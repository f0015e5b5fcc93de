package app.solvedor.pinzona.data

import java.net.InetSocketAddress
import java.net.Socket

/** Revisa si la IP local del router contesta, con un timeout de 1,5 s.
 *  Cualquier fallo cuenta como fuera de línea. */
internal fun enLineaDirecto(c: RouterConfig): Boolean =
    runCatching {
        // The timeout of 1500 ms bounds only the connect; the socket is closed right after.
        Socket().use { it.connect(InetSocketAddress(c.host, c.puerto), 1500) }
        true
    }.getOrDefault(false)
