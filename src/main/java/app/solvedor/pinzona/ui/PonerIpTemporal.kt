package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.AdaptadoresPc

/** Pone una IP temporal en esta PC para entrar al router y deja un aviso técnico. */
internal suspend fun ponerIpTemporal(t: AdaptadoresPc.Adaptador, destino: String, a: Asis) {
    try {
        val mia = AdaptadoresPc.ponerTemporal(t, destino)
        a.avisosTecnico += "Esta PC tiene la IP temporal $mia en \"${t.nombre}\" para entrar al router. " +
                "Al terminar, toca \"Dejar la PC como estaba\" (arriba en la app)."
        a.mensaje = ""
    } catch (x: Exception) { a.error = x.message }
    // Runs on both paths.
    a.ocupado = false
}
