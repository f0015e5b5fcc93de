package app.solvedor.pinzona.ui

/** Modo de la tarjeta de entrada. */
enum class Modo { ENTRAR, CODIGO, OLVIDE, NUEVA_CLAVE, REGISTRO }
