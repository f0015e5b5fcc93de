package app.solvedor.pinzona.mikrotik

/** Error reportado por el router o por la conexión con él. */
class RouterOsError(mensaje: String) : Exception(mensaje)
