package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Remoto
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// La tarea de red completa (preparar, registrar, conectar).
internal suspend fun activarRemoto(paraSoporte: Boolean): String {
    // Checks run in this order: router config, then cloud session, then Pro plan; support
    // activations skip only the plan check.
    val c = Rt.cfg ?: throw Exception(tr("Primero conecta un router."))
    if (!Nube.conSesion) throw Exception(tr("Entra a tu cuenta de PinZona para usar el acceso remoto."))
    if (!Rt.esPro && !paraSoporte) throw Exception(tr("El acceso remoto es de PinZona Pro. Actívalo en Más → Planes."))
    return RouterOsApi.conectar(c.host, c.usuario, c.clave, c.puerto).use { api ->
        val llave = Remoto.prepararRouter(api)     // configura el router
        // Serial falls back from the saved config, to the routerboard's serial-number, to the
        // host, so registration never gets a blank serial.
        val serial = c.serial.ifBlank {
            api.comando("/system/routerboard/print").firstOrNull()?.get("serial-number").orEmpty()
        }.ifBlank { c.host }
        val reg = Remoto.registrar(Nube.tokenActual, llave, serial)
        Remoto.conectarRouter(api, reg)
        // Guarda la IP remota como dirección activa.
        val nuevo = c.copy(tunel = reg.ip)
        // Config is saved on the main dispatcher before the upload, so the remote IP stays active
        // even if the upload fails.
        withContext(Dispatchers.Main) { Rt.guardarCfg(nuevo) }
        // Un fallo al subir el router no corta la activación.
        runCatching { Rt.subirRouter(nuevo) }
        reg.ip
    }
}
