/*
 * Suspending wrapper that passes a Traspasos.Enviado straight to Traspasos.cancelar and returns
 * its result.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Traspasos

suspend fun cancelarEnviado(e: Traspasos.Enviado) = Traspasos.cancelar(e)
