/*
 * Passes u and k straight to Extras.actualizarFirmware and returns its string.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Extras

suspend fun actualizarFirmware(u: String, k: String): String = Extras.actualizarFirmware(u, k)
