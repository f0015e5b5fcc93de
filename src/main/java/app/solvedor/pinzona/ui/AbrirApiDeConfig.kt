package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi

/** Abre una conexión API con la config actual. */
private fun abrirApiDeConfig(): RouterOsApi = Rt.abrirApi(Rt.cfg!!)
