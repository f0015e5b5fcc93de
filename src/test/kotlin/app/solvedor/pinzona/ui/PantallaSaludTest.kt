package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Monitoreo
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.nio.file.Files
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** Salud del router (desde Caja) contra el router de prueba. */
class PantallaSaludTest {
    companion object { @BeforeAll @JvmStatic fun antes() = Rt.init(Sistema.ctx) }
    /**
     * Each test instance gets a fresh router.
     */
    private val router = RouterFalso.iniciar()
    private val cfg = RouterConfig("Salud", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZSALUD")
    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }

    private fun <T> api(f: (RouterOsApi) -> T) = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use(f)
    /**
     * Entries without a name are matched by their comment.
     */
    private fun nombres(m: String) = api { a -> a.comando("$m/print").map { it["name"] ?: it["comment"] } }

    private fun abrir(f: (Escena) -> Unit) {
        // The config is saved here, not in init, so a test can seed the router before the screen
        // reads it.
        Rt.guardarCfg(cfg); sinCuentaDebug = true
        Nav.actual = Pantalla.Caja
        Escena(1240, 2400) { App() }.use { e -> e.tocar("Salud del router"); e.esperar { "Apagones" in it }; f(e) }
    }

    @Test
    fun `salud desde Caja, y Actualizar con calor y poco voltaje`() = abrir { e ->
        val t = e.esperar { "Memoria libre 787 MB" in it }
        assertTrue(listOf("3 días 4 h", "hAP ax^2", "52 °C", "Normal", "Bien").all { it in t } && t.any { Regex("\\d+ %").matches(it) }, "$t")
        api { a ->
            a.comando("/system/health/print").forEach {
                // Only voltage and cpu-temperature are changed. Other sensors are skipped by
                // return@forEach.
                val v = mapOf("voltage" to "10.2", "cpu-temperature" to "70")[it["name"]] ?: return@forEach
                a.comando("/system/health/set", mapOf(".id" to it[".id"]!!, "value" to v))
            }
        }
        e.tocar("Actualizar")
        e.esperar { l -> "70 °C" in l && "Caliente" in l && "Le llega poco" in l }
    }

    @Test
    fun `activar el registro y quitarlo`() = abrir { e ->
        e.tocar("Activar el registro")
        e.esperar { "Ningún apagón anotado desde que se activó el registro." in it }
        assertEquals(listOf("pz-latido", "pz-apagones", "pz-internet"), nombres("/system/script"))
        assertEquals(listOf("pz-latido", "pz-arranque", "pz-ping-hora"), nombres("/system/scheduler"))
        assertEquals("1.1.1.1", api { it.comando("/tool/netwatch/print").single { n -> n["comment"] == Monitoreo.NETWATCH }["host"] })
        // LocalDate.toString() is yyyy-MM-dd, so take(7) is the current year and month.
        assertTrue(api { it.comando("/system/script/print", consulta = listOf("name=pz-latido")).single()["source"]!! }
            .startsWith(LocalDate.now().toString().take(7)))
        e.tocar("Quitar el registro")
        e.esperar { "Listo: el router ya no anota nada." in it && "Activar el registro" in it }
        assertEquals(emptyList(), nombres("/system/script") + nombres("/system/scheduler") + nombres("/tool/netwatch"))
    }

    @Test
    fun `apagones de este mes y la tabla de días`() {
        val mes = LocalDate.now().withDayOfMonth(1)
        // A month/day/year date a year back, lowercased. It shows in the list but not in this
        // month's total.
        val viejo = mes.minusYears(1).format(DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.US)).lowercase()
        val hoy = LocalDate.now()
        api { a ->
            a.comando("/system/script/add", mapOf("name" to "pz-apagones", "source" to
                "$viejo 08:00:00|$viejo 09:00:00|0s\njan/01/1970 00:10:00|$mes 07:00:00|1m\n$mes 08:00:00|$mes 10:05:00|5m\n"))
            a.comando("/system/script/add", mapOf("name" to "pz-internet", "source" to
                "ping|$hoy 00:05:00|8\ncae|$hoy 00:10:00\nvuelve|$hoy 00:40:00\n"))
            // The pz-arranque scheduler, which activating would create, is present so the screen
            // reads the history.
            a.comando("/system/scheduler/add", mapOf("name" to "pz-arranque"))
        }
        abrir { e ->
            val t = e.esperar { l -> l.any { it.startsWith("2 apagones este mes · 2") } }
            assertTrue(t.any { Regex("2 apagones este mes · 2[.,]0 horas sin luz").matches(it) }, "$t")
            // The year-old outage is listed too, giving three rows but two in the month summary.
            assertEquals(3, t.count { it.startsWith("Se fue la luz") })
            assertTrue(t.any { it.startsWith("Se fue la luz cerca de las") && it.endsWith(" · 2 h 0 min sin servicio") }, "$t")
            assertTrue(t.any { it.startsWith("Se fue la luz (hora desconocida) · volvió ") }, "$t")
            // La fila de hoy: una caída de 30 min y 2 de 10 pings perdidos.
            assertTrue(listOf(hoy.format(DateTimeFormatter.ofPattern("EEE d/MM", Locale.forLanguageTag("es"))), "1", "30 min", "20 %").all { it in t }, "$t")
        }
    }

    @Test
    fun `medir la velocidad de hoy queda en la tabla`() {
        // The speed test needs the cloud. finally stops it even when the assertions fail.
        val nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
        try {
            api { it.comando("/system/scheduler/add", mapOf("name" to "pz-arranque")) }
            abrir { e ->
                e.tocar("Medir la velocidad de hoy")
                // Measuring takes longer than the default wait.
                val t = e.esperar(30_000) { l -> l.any { it.startsWith("Bajada: ") } }
                val v = Monitoreo.velocidades(cfg.id).last()
                assertEquals(LocalDate.now(), v.first.toLocalDate())
                assertTrue("Bajada: %.1f Mbps (queda anotada para hoy).".format(v.second) in t && "%.1f Mbps".format(v.second) in t, "$t")
            }
        } finally { nube.parar() }
    }
}
