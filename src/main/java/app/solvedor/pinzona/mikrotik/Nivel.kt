/*
 * Defines a three-value level: OK, AVISO or MAL.
 */
package app.solvedor.pinzona.mikrotik

/**
 * Declaration order sets each constant's ordinal and compareTo result, so reordering changes
 * comparisons.
 */
enum class Nivel { OK, AVISO, MAL }
