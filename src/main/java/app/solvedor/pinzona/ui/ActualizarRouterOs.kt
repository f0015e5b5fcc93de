/*
 * Passes u and k straight to Extras.actualizarRouterOs and returns its string.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Extras

suspend fun actualizarRouterOs(u: String, k: String): String = Extras.actualizarRouterOs(u, k)
