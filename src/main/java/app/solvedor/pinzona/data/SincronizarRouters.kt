/*
 * Brings the local router list in Rt in line with the cloud list. For seller accounts it first
 * clears stored admin credentials. It then applies a plan from Rt.planSync that removes local
 * entries, updates tunnels, adds uploads to the caller's list and adds new routers. The list and
 * sync map are saved at the end, and the first added router becomes active if none is active.
 */
package app.solvedor.pinzona.data

internal suspend fun sincronizarRouters(lista: List<RouterNube>, subir: MutableList<RouterConfig>) {
    Rt.routersNube = lista
    // El vendedor no guarda admin/clave en el dispositivo: limpieza de locales previos.
    val vend = Nube.cuenta?.vendedor != null
    // The clearing and its save run only when some router still holds a non-blank admin or key.
    if (vend && Rt.routers.any { it.claveAdmin.isNotBlank() || it.admin.isNotBlank() }) {
        Rt.routers = Rt.routers.map { it.copy(claveAdmin = "", admin = "") }
        Rt.guardarLista()
        Rt.cfg = Rt.cfg?.copy(claveAdmin = "", admin = "")
    }
    val p = Rt.planSync(Rt.routers, lista, Rt.syncLeer(), vend)
    p.quitar.forEach { Rt.quitarLocal(it) }
    if (p.tunel.isNotEmpty()) {
        Rt.routers = Rt.routers.map { c -> p.tunel[c.id]?.let { c.copy(tunel = it) } ?: c }
        Rt.cfg = Rt.cfg?.let { c -> p.tunel[c.id]?.let { c.copy(tunel = it) } ?: c }
    }
    subir += p.subir
    if (p.agregar.isNotEmpty()) {
        Rt.routers = Rt.routers + p.agregar
        if (Rt.cfg == null) Rt.usar(p.agregar.first())
    }
    Rt.guardarLista()
    Rt.syncGuardar(p.sync)
}
