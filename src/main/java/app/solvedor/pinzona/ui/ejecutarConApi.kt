package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ejecuta [f] contra una SESION API nueva para cada llamada y la cierra siempre. */
internal suspend fun <T> ejecutarConApi(f: (RouterOsApi) -> T): T =
    withContext(Dispatchers.IO) { Rt.abrirApi(Rt.cfg!!).use(f) }
