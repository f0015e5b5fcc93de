package app.solvedor.pinzona.ui

/** Forma visual del chip. */
enum class EstiloChip { SELLO, METAL, TEXTO }
