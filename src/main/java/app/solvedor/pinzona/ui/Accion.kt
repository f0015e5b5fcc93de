package app.solvedor.pinzona.ui

/** Lo que se le hace a un equipo desde su fila: sacarlo, paso libre, bloquearlo, nombre o IP fija. */
internal enum class Accion { EXPULSAR, LIBRE, BLOQUEAR, NOMBRE, FIJAR }
