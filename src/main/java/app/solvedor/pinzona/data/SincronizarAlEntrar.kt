package app.solvedor.pinzona.data

/** Sincroniza los routers con la nube al entrar; los fallos se ignoran. Llamar desde una corrutina. */
suspend fun entrarFondo() {
    // Any failure of the sync is swallowed, so entering never fails because of it.
    runCatching { Rt.sincronizarRouters() }
}
