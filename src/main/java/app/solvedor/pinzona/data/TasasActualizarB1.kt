/*
 * Wraps the Tasas.leerBcv() read so any thrown exception becomes a failed Result.
 */
package app.solvedor.pinzona.data

internal fun tasasActualizarB1(): Result<Pair<Double, String>> = runCatching { Tasas.leerBcv() }
