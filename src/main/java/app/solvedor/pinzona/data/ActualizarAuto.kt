/*
 * Private suspending wrapper that forwards to Dinero.actualizarAuto and returns its result.
 */
package app.solvedor.pinzona.data

private suspend fun actualizarAuto() = Dinero.actualizarAuto()
