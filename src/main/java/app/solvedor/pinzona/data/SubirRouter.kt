package app.solvedor.pinzona.data

/** Registra la huella del router (serial y host) con su túnel en el mapa de sincronización. */
internal suspend fun subirRouter(c: RouterConfig) {
    // The sync key is made from serial and host. Any earlier tunnel stored under that key is
    // replaced.
    val s = Rt.syncLeer(); s[Rt.claveSync(c.serial, c.host)] = c.tunel; Rt.syncGuardar(s)
}
