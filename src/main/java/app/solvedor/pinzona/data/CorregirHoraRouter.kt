package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Herramientas
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Corrige la hora del router con la hora de la PC. */
suspend fun corregirHoraRouter(): String {
    val ahora = LocalDateTime.now()
    // Date goes as ISO yyyy-MM-dd and time as 24-hour HH:mm:ss, both taken from one LocalDateTime
    // so they cannot straddle midnight.
    Diagnostico.api { Herramientas(it).ponerHora(ahora.toLocalDate().toString(), ahora.format(DateTimeFormatter.ofPattern("HH:mm:ss"))) }
    return "Hora del router corregida."
}
