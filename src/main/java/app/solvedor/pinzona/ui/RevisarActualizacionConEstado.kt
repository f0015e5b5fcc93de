/*
 * Runs the update check, clears the busy flag, then turns Actualizacion's state into a message for
 * the user.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Actualizacion

    internal suspend fun RevisarActualizacionConEstado(
        buscandoAct: MutableState<Boolean>,
        msjAct: MutableState<String>
    ) {
        Actualizacion.revisar()
        buscandoAct.value = false
        // A new version is checked first; otherwise ultimoCodigo above zero counts as a successful
        // check, and zero or less as failure.
        msjAct.value = when {
            Actualizacion.hayNueva ->
                "Hay una versión nueva: ${Actualizacion.version}. Toca \"Actualizar\"."
            Actualizacion.ultimoCodigo > 0 -> "Estás al día: no hay versión nueva."
            else -> "No se pudo revisar. Revisa tu internet."
        }
    }
