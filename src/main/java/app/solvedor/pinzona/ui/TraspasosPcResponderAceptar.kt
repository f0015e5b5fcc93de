/*
 * Suspending wrapper that calls Traspasos.responder with aceptar fixed to true and returns its
 * result.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Traspasos

suspend fun responderAceptar(r: Traspasos.Recibido) = Traspasos.responder(r, aceptar = true)
