package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.AdaptadoresPc
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.instalador.Detectar
import app.solvedor.pinzona.instalador.Instalar

/** Conectar con el router: prepara la tarjeta de esta PC (quita IP a mano y espera red),
 *  lee el equipo y pasa a las opciones. */
internal suspend fun conectarRouter(a: Asis) {
    // Keeps only the host part of "host:port" for the network checks; conectar still receives the
    // full a.ip.
    val destino = a.ip.trim().substringBefore(':')
    try {
        // Si esta PC no está en la red del router, las tarjetas con IP puesta a mano
        // se pasan a automático y se espera a que el router le dé una IP.
        if (!AdaptadoresPc.enRedDe(destino)) {
            val manuales = AdaptadoresPc.manualesFueraDeRed(destino)
            for (m in manuales) {
                a.mensaje = "La tarjeta \"${m.nombre}\" tiene la IP puesta a mano (${m.ipsTexto}). La paso a automática: dale \"Sí\" en la ventanita de Windows."
                AdaptadoresPc.ponerAutomatico(m)?.let { a.avisosTecnico += it }
            }
            // Waits only when some card was switched to automatic. Otherwise nothing changed that
            // would give this PC a new address.
            if (manuales.isNotEmpty()) {
                a.mensaje = "Esperando que el router le dé una IP a esta PC…"
                AdaptadoresPc.esperarRed(destino)
                a.mensaje = ""
            }
        }
        val e = Instalar(Sistema.ctx).conectar(a.ip, a.usuario, a.clave)
        a.equipo = e
        // For example, business "Tienda" gives "Tienda WiFi". A null or blank business gives plain
        // "WiFi".
        a.nombreWifi = Nube.cuenta?.negocio?.takeIf { it.isNotBlank() }?.let { "$it WiFi" } ?: "WiFi"
        a.o = Detectar.opcionesIniciales(e, a.nombreWifi).copy(
            negocio = Nube.cuenta?.negocio ?: "",
            whatsapp = Nube.cuenta?.telefono ?: "",
        )
        a.paso = PasoAsistente.OPCIONES
    } catch (x: Exception) { a.mensaje = ""; a.error = mensajeConexion(x, destino) }
    // Reached after both success and failure, so the busy flag is always released.
    a.ocupado = false
}
