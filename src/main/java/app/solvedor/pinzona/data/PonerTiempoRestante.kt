/*
 * Installs Vencimiento on the router. It then restores each listed hotspot profile's on-login
 * script as its marker line followed by the script.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Vencimiento

internal suspend fun ponerTiempoRestante(config: RouterConfig, clave: String, viejos: List<Triple<String, String, String>>) {
    runCatching {
        Rt.con(config) { _, api ->
            Vencimiento.instalar(api)
            viejos.forEach { (id, marca, script) ->
                api.comando(
                    "/ip/hotspot/user/profile/set",
                    mapOf(".id" to id, "on-login" to "$marca\n$script"),
                )
            }
        }
        // The flag is reached only if Rt.con returns without throwing. Any exception skips it and
        // is logged through Registro.error.
        Rt.prefs.edit().putBoolean(clave, true).apply()
    }.onFailure { Registro.error(tr("tiempo restante"), it) }
}
