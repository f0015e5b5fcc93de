/*
 * Suspending wrapper that calls Traspasos.responder with aceptar fixed to false and returns its
 * result.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Traspasos

suspend fun responderRechazar(r: Traspasos.Recibido) = Traspasos.responder(r, aceptar = false)
