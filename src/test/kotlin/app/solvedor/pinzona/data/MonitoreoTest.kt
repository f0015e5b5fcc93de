package app.solvedor.pinzona.data

import java.time.Duration
import java.time.LocalDate
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Las cuentas de Monitoreo: el resumen por día y las horas sin luz del mes. */
class MonitoreoTest {
    private val hoy = LocalDate.now()
    private fun h(d: LocalDate, hh: Int, mm: Int = 0) = d.atTime(hh, mm)

    @Test
    fun `resumen por día - solo días con datos, del más nuevo al más viejo, dentro de los 14 días`() {
        val ayer = hoy.minusDays(1)
        val r = Monitoreo.Registro(
            true, emptyList(),
            caidas = listOf(
                Monitoreo.Caida(h(hoy, 0, 10), h(hoy, 0, 40)), Monitoreo.Caida(h(hoy, 0, 50), h(hoy, 1, 5)),
                Monitoreo.Caida(h(hoy.minusDays(20), 3), h(hoy.minusDays(20), 4)),
            ),
            pings = listOf(Monitoreo.Ping(h(hoy, 1), 10), Monitoreo.Ping(h(hoy, 2), 7), Monitoreo.Ping(h(ayer, 5), 0)),
        )
        val vel = listOf(h(hoy, 9) to 10.0, h(hoy, 18) to 20.0, h(hoy.minusDays(3), 9) to 5.0)
        // Today has two outages of 30 and 15 minutes, 45 in all, and a mean speed of (10 + 20) / 2
        // = 15.0. The 20-day-old outage falls outside the 14 days and is dropped.
        assertEquals(
            listOf(
                Monitoreo.Dia(hoy, 2, Duration.ofMinutes(45), 15, 15.0),
                Monitoreo.Dia(ayer, 0, Duration.ZERO, 100, null),
                Monitoreo.Dia(hoy.minusDays(3), 0, Duration.ZERO, null, 5.0),
            ),
            Monitoreo.porDia(r, vel),
        )
    }

    @Test
    fun `horas sin luz - solo el mes y el año pedidos, y solo las de duración conocida`() {
        val mes = hoy.withDayOfMonth(1)
        val l = listOf(
            Monitoreo.Apagon(h(mes, 8), h(mes, 9, 30)),
            Monitoreo.Apagon(h(mes, 20), h(mes, 20, 30)),
            Monitoreo.Apagon(null, h(mes, 12)),                            // hora desconocida
            Monitoreo.Apagon(h(mes, 14), h(mes, 13)),                      // vuelve "antes" de irse
            Monitoreo.Apagon(h(mes.minusYears(1), 8), h(mes.minusYears(1), 18)),
        )
        // This month counts 1.5 h + 0.5 h = 2.0. The outage with an unknown start and the one
        // ending before it starts are left out.
        assertEquals(2.0, Monitoreo.horasSinLuz(l, hoy))
        // The same month a year earlier has only 8:00 to 18:00, which is 10 hours.
        assertEquals(10.0, Monitoreo.horasSinLuz(l, mes.minusYears(1)))
        assertEquals(0.0, Monitoreo.horasSinLuz(l, mes.minusMonths(1)))
    }
}
