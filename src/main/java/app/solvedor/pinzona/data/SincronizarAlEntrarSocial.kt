package app.solvedor.pinzona.data

/** Variante para el ingreso social: sincroniza los routers con la nube; los fallos se ignoran. */
suspend fun trasLogin() {
    // Any failure of the sync is swallowed, so social entry never fails because of it.
    runCatching { Rt.sincronizarRouters() }
}
