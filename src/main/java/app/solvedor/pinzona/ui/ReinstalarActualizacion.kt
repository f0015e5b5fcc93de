package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Actualizacion

// Vuelve a bajar e instalar la app; si falla, deja un mensaje en msjAct.
suspend fun reinstalarActualizacion(msjAct: MutableState<String>) {
    // Only a false result sets the message; on success msjAct keeps whatever text it already had.
    val ok = Actualizacion.reinstalar()
    if (!ok) {
        msjAct.value = "No se pudo bajar el instalador. Revisa tu internet."
    }
}
