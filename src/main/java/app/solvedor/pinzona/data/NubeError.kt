package app.solvedor.pinzona.data

/** Error ya legible, listo para mostrar. */
class NubeError(m: String) : Exception(m)
