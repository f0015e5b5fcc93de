package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Fibra
import app.solvedor.pinzona.data.Rt

/** Lee el estado ACTUAL de FIBRA con una sesion nueva que se cierra siempre. */
 internal suspend fun leerFibra(): Fibra.Estado =
    Rt.abrirApi(Rt.cfg!!).use { Fibra.leer(it) }
