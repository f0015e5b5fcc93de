package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.AccesoFtp
import app.solvedor.pinzona.mikrotik.Portal
import app.solvedor.pinzona.mikrotik.PortalConfig

// Rehace el portal solo si es viejo y marca la clave para no repetirlo.
internal suspend fun actualizarPortalViejo(c: RouterConfig, clave: String, diseno: PortalConfig) {
    try {
        // FTP access is used only when both admin user and password are present.
        val ftp = if (c.admin.isNotBlank() && c.claveAdmin.isNotBlank()) AccesoFtp(c.host, c.admin, c.claveAdmin) else null
        Rt.con(c) { _, api ->
            Portal(api, ftp).actualizarSiViejo(diseno)
        }
        // The flag is set only after the update succeeds; any failure is logged and the update is
        // tried again next time.
        Rt.prefs.edit().putBoolean(clave, true).apply()
    } catch (e: Throwable) { Registro.error(tr("portal al día"), e) }
}
