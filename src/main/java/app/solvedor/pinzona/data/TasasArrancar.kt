package app.solvedor.pinzona.data

import kotlinx.coroutines.delay

// Bucle de fondo: al abrir y luego cada intervalo actualiza solo.
internal suspend fun tasasArrancar() {
    while (true) {
        // Tasa manual fija: no consulta la red.
        if (!(Tasas.fuente == Tasas.Fuente.MANUAL && Tasas.bcv != 0.0)) {
            Tasas.actualizar()
        }
        // 30L * 60_000L is 1,800,000 ms, so the refresh repeats every 30 minutes; the loop ends
        // only when the coroutine is cancelled.
        delay(30L * 60_000L)
    }
}
