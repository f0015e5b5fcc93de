package app.solvedor.pinzona.data

/** Sube el router a la nube y guarda su zona en las preferencias. */
internal suspend fun subirZona(c: RouterConfig, z: String) {
    // The zone is saved only if subirRouter finishes without throwing. Any Throwable is logged and
    // not passed on.
    try { Rt.subirRouter(c); Rt.prefs.edit().putString("zona_nube_" + c.id, z).apply() }
    catch (e: Throwable) { Registro.error(tr("zona a la nube"), e) }
}
