package app.solvedor.pinzona.ui

/**
 * Declaration order is the order of the steps; ordinal comparisons depend on it.
 */
enum class Paso1 { CONECTAR, OPCIONES, APLICANDO, LISTO }
