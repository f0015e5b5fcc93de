/*
 * A private suspend wrapper whose whole body calls Actualizacion.revisar.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Actualizacion

    private suspend fun RevisarActualizacion() { Actualizacion.revisar() }
