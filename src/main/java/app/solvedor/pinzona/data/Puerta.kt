/*
 * Runs a door action for the configured router's tunnel: "abrir" opens it, "cerrar" closes it, and
 * any other value queries it.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Remoto

internal suspend fun puerta(accion: String, minutos: Int): Remoto.Puerta {
    val c = Rt.cfg ?: throw Exception(tr("Primero conecta un router."))
    return when (accion) {
        "abrir" -> {
            // Builds a service-name-to-port map. Unparsable ports become 0, and any failure yields
            // an empty map instead of aborting.
            val servicios = runCatching {
                Rt.abrirApi(c).use { api ->
                    api.comando("/ip/service/print").associate {
                        (it["name"].orEmpty()) to (it["port"]?.toIntOrNull() ?: 0)
                    }
                }
            }.getOrDefault(emptyMap())
            // Winbox falls back to 8291 and www to 80 when the service is absent or its port is
            // not positive.
            Remoto.abrirPuerta(
                Nube.tokenActual, c.tunel, minutos,
                servicios["winbox"]?.takeIf { it > 0 } ?: 8291,
                servicios["www"]?.takeIf { it > 0 } ?: 80,
            )
        }
        "cerrar" -> Remoto.cerrarPuerta(Nube.tokenActual, c.tunel)
        else -> Remoto.verPuerta(Nube.tokenActual, c.tunel)
    }
}
