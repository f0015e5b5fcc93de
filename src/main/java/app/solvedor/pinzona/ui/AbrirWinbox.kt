package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState

import app.solvedor.pinzona.data.Extras
import app.solvedor.pinzona.data.Master

// Gasta el uso de winbox y lo abre; si algo falla, el mensaje dice por qué.
suspend fun abrirWinbox(msj: MutableState<Pair<String, Tipo>?>, trabajando: MutableState<String?>) {
    msj.value = try {
        // The use is spent first. If gastar throws, winbox is not opened, and any Throwable
        // becomes a MAL message.
        Master.gastar("winbox")
        Extras.abrirWinbox() to Tipo.OK
    } catch (e: Throwable) {
        (e.message ?: "No se pudo") to Tipo.MAL
    }
    // Runs on both success and failure.
    trabajando.value = null
}
