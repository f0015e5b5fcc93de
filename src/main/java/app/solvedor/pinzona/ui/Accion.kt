package app.solvedor.pinzona.ui

/**
 * Action kinds; the shown code gives no meaning for each one.
 */
internal enum class Accion { EXPULSAR, LIBRE, BLOQUEAR, NOMBRE, FIJAR }
