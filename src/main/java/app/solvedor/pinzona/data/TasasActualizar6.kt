package app.solvedor.pinzona.data

// Tasa paralela tomada del respaldo.
internal fun tasasActualizar6(): Result<Double> =
    runCatching { Tasas.respaldo("paralelo") }
