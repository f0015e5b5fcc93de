package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Diagnostico

/** Lógica de "arreglar" un chequeo individual (pantalla Diagnóstico).
 *
 *  Invocar la clase aplica el arreglo y registra el resultado en el estado
 *  compartido. */
internal class ArreglarChequeo(
    private val chequeo: Diagnostico.Chequeo,
    private val arreglos: MutableState<Map<String, Pair<Boolean, String>>>,
    private val arreglando: MutableState<String?>,
) {
    /**
     * If the fix throws, the map is not updated and arreglando stays set.
     */
    suspend operator fun invoke() {
        // El mapa se lee antes de esperar el arreglo.
        arreglos.value = arreglos.value + (chequeo.id to Diagnostico.arreglar(chequeo))
        // Cleared only after the fix result is stored, so the in-progress marker covers the whole
        // wait.
        arreglando.value = null
    }
}
