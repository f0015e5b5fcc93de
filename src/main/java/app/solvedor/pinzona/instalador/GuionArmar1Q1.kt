package app.solvedor.pinzona.instalador

/** Referencia a [comillas] que usa el guion al armarse. */
internal object GuionArmar1Q1 : (String) -> String by { texto -> comillas(texto) }
