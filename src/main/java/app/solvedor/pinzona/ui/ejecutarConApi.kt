package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi

/** Ejecuta [f] contra una SESION API nueva para cada llamada y la cierra siempre. */
internal suspend fun ejecutarConApi(f: (RouterOsApi) -> String): String =
    Rt.abrirApi(Rt.cfg!!).use(f)
