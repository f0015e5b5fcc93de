package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lee la tasa de la divisa en segundo plano; si llega, la guarda y la pone en el campo,
// si no, avisa para que se escriba a mano.
suspend fun cargarTasaPesos(d: Divisa, avisar: (Pair<String, Tipo>) -> Unit, leyendo: MutableState<Boolean>, t: MutableState<String>) {
    // The fetch runs on the IO dispatcher; the rest resumes on the caller's context, where the
    // Compose state is written.
    val puesto = withContext(Dispatchers.IO) { Dinero.traerTasa(d) }
    // Cleared before the branch so the reading flag drops whether or not a rate arrived.
    leyendo.value = false
    if (puesto != null) {
        // Saved before the field is filled, so t.value matches the stored rate.
        guardarTasa(d, puesto.first)
        t.value = Dinero.textoTasa(puesto.first, d)
        avisar("${Dinero.nombreFuente(d)}: ${t.value} (${puesto.second})" to Tipo.OK)
    } else {
        avisar("No se pudo leer la tasa de ${Dinero.nombreFuente(d)}. Revisa el internet o escríbela tú." to Tipo.AVISO)
    }
}
