package app.solvedor.pinzona.mikrotik

import java.time.LocalDateTime
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Cómo se leen los perfiles y las fichas que dejan MikroTicket y Mikhmon. */
class MikroticketTest {
    @Test
    fun `lee los perfiles de MikroTicket y el on-login de Mikhmon`() {
        // The name runs from after "profile_" to the first "-xx:" key; "se" stays in the map with
        // an empty value.
        val p = Mikroticket.leerPerfil("profile_3 Horas-se:-co:1.5-ut:1d-03:00:00-bt:500-kt:true-vl:7d")
        assertEquals(mapOf("nombre" to "3 Horas", "se" to "", "co" to "1.5", "ut" to "1d-03:00:00", "bt" to "500", "kt" to "true", "vl" to "7d"), p)
        // ut "1d-03:00:00" = 86400 + 3 × 3600 = 97 200 seconds.
        assertEquals(97_200L, Mikroticket.segundos(p["ut"]))
        // A name without the "profile_" prefix gives an empty map, not null.
        assertEquals(emptyMap(), Mikroticket.leerPerfil("1 Hora"))
        assertEquals(mapOf("modo" to "rem", "precio" to "1", "validez" to "2h", "venta" to "1.5", "bloqueo" to "Disable"),
            Mikroticket.leerMikhmon(":put (\",rem,1,2h,1.5,,Disable,\"); {:local date [/system clock get date]}"))
        // A comment in another format is not read as Mikhmon and gives null.
        assertNull(Mikroticket.leerMikhmon("# PZ|v2|tipo=corrido|seg=3600"))
        // 4w2d23h10m = 2 419 200 + 172 800 + 82 800 + 600 = 2 675 400 seconds.
        assertEquals(2_675_400L, Mikroticket.intervalo("4w2d23h10m"))
        // The day count can be glued to the clock: 1d01:00:00 = 86 400 + 3600 = 90 000.
        assertEquals(90_000L, Mikroticket.intervalo("1d01:00:00"))
        assertNull(Mikroticket.intervalo("none"))
    }

    @Test
    fun `lee las fichas de MikroTicket y de Mikhmon`() {
        val c = "-dc:2025-06-01 10:00:00-em:Ana-da:jun/02/2025 08:00:00-mc:AA:BB:CC:00:00:01"
        assertEquals(LocalDateTime.of(2025, 6, 1, 10, 0), Mikroticket.creada(c))
        assertEquals("Ana", Mikroticket.vendedor(c))
        assertEquals(LocalDateTime.of(2025, 6, 2, 8, 0), Mikroticket.primerUso(c))
        assertNull(Mikroticket.primerUso("-dc:2025-06-01 10:00:00-em:"))
        assertTrue(Mikroticket.sinUsarMh("vc-123-06.01.25-") && Mikroticket.sinUsarMh("up-9-06.01.25-"))
        assertNull(Mikroticket.venceMh("vc-123-06.01.25-"))
        assertEquals(LocalDateTime.of(2025, 6, 2, 10, 0), Mikroticket.venceMh("jun/02/2025 10:00:00 | nota"))
        assertEquals(LocalDateTime.of(2025, 6, 1, 0, 0), Mikroticket.creadaMh("vc-123-06.01.25-"))
        // The date is read as month.day.year, so 06.01.25 is 2025-06-01 and a month of 13 gives
        // null.
        assertNull(Mikroticket.creadaMh("vc-123-13.40.25-"))
        // An unsigned 32-bit value wraps to a negative offset: 4 294 967 296 − 14 400 = 4 294 952
        // 896.
        assertEquals(-14_400L, Mikroticket.desfase("4294952896"))
        // -04:30 = −(4 × 3600 + 30 × 60) = −16 200 seconds.
        assertEquals(-16_200L, Mikroticket.desfase("-04:30"))
    }
}
