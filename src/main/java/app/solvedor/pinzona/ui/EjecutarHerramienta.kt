package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

/** Corre una herramienta y muestra su resultado, o el mensaje del error */
suspend fun ejecutarHerramienta(herramienta: Herramienta, msj: MutableState<String?>) {
    // On failure the error's message is shown. A null message leaves msj null.
    msj.value = runCatching { herramienta.accion?.invoke() }.getOrElse { it.message }
}
