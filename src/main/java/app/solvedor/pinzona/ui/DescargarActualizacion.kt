/*
 * A private suspend wrapper that only calls Actualizacion.bajarEInstalar.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Actualizacion

    private suspend fun DescargarActualizacion() { Actualizacion.bajarEInstalar() }
