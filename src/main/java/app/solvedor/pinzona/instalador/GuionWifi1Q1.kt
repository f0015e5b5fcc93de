package app.solvedor.pinzona.instalador

/** Referencia a [comillas] que usa el guion del wifi. */
internal object GuionWifi1Q1 : (String) -> String by { texto -> comillas(texto) }
