package app.solvedor.pinzona.instalador

/** Modo del instalador. */
enum class Modo {
    /**
     * Declaration order fixes ordinal and values() order; reordering changes both.
     */
    FICHAS,

    CASA,
}
