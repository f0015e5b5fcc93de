package app.solvedor.pinzona.data

// Dos intentos, con una pausa entre ambos.
internal fun leerBinanceConReintento(): Result<Double> {
    val primero = runCatching { Tasas.leerBinance() }
    if (primero.isSuccess) return primero
    // Runs only when the first read failed; the 1500 ms pause blocks the calling thread, and the
    // second outcome is returned as is.
    return runCatching { Thread.sleep(1500); Tasas.leerBinance() }
}
