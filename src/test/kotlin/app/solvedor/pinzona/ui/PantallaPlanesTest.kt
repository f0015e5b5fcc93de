package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Planes (desde el menú de App) contra el router de prueba, y las reglas de PlanForm. */
class PantallaPlanesTest {
    private val router = RouterFalso.iniciar()
    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }

    private fun perfil(n: String) = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
        .use { it.comando("/ip/hotspot/user/profile/print", consulta = listOf("name=$n")).singleOrNull() }

    /** La app abierta en Planes con el router de prueba, ya leído. */
    private fun planes(f: Escena.() -> Unit) {
        Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZPLANES"))
        sinCuentaDebug = true
        // Starting on Inicio and tapping "Planes" goes through the menu. Waiting for "Semana"
        // means the plans have been read.
        Nav.actual = Pantalla.Inicio
        Escena(alto = 2000) { App() }.use { e ->
            e.tocar("Planes")
            e.esperar { "Semana" in it }
            e.f()
        }
    }

    /** "Editar" de la primera fila, la de "1 Hora". */
    private fun Escena.editarHora() { tocar("Editar"); esperar { "Editar \"1 Hora\"" in it } }

    @Test
    fun `lista los planes con duracion, vencimiento, velocidad, equipos, precio y fichas sin usar`() = planes {
        val t = textos()
        assertTrue("1 h corrido (desde que entra) · Velocidad 2M/5M · 1 equipo" in t, "$t")
        assertTrue("7 días pausado (solo conectado) · vence en 30 días · Velocidad 4M/10M · 2 equipos" in t, "$t")
        // Counts of unused fichas for each plan.
        assertTrue("1 listas" in t && "0 listas" in t, "$t")
        assertTrue("0,50 $" in t && "8,00 $" in t, "$t")
    }

    @Test
    fun `crear valida duracion, rafaga y vencimiento y deja el perfil en el router`() = planes {
        tocar("Nuevo plan")
        // Days is set to 0 with the other fields at their defaults, so the duration is zero.
        escribir("Días", "0")
        tocar("Guardar")
        esperar { "Ponle una duración al plan." in it }
        escribir("Horas", "3")
        cambiar("Ráfaga al arrancar")
        // 5 Mbps is not above the plan's default 5M download, so the burst is rejected.
        escribir("Bajada en ráfaga (Mbps)", "5")
        tocar("Guardar")
        esperar { "La ráfaga tiene que ser más rápida que la bajada del plan." in it }
        escribir("Bajada en ráfaga (Mbps)", "10")
        tocar("Tiempo pausado")
        cambiar("Vencimiento")
        escribir("Vence en", "")
        tocar("Guardar")
        esperar { "Pon en cuánto tiempo vence la ficha, o apaga el vencimiento." in it }
        escribir("Vence en", "5")
        tocar("Guardar")
        esperar { "3 horas" in it && "Guardar" !in it }
        val p = perfil("3 horas")!!
        assertEquals("2M/5M 4M/10M 1M/3M 40/34", p["rate-limit"])
        // 3 hours is 10800 s. vence=18000 is 5 × 3600, so "Vence en" counts hours unless days is
        // chosen.
        assertTrue(p["on-login"]!!.startsWith("# PZ|v2|tipo=pausado|seg=10800|monto=2.0|mon=usd|pre=|largo=8|num=1|datos=0|vence=18000\n"), p["on-login"])
    }

    @Test
    fun `editar cambia el perfil y lo renombra`() = planes {
        editarHora()
        escribir("Nombre del plan", "Hora feliz")
        escribir("Bajada", "9")
        tocar("Opciones avanzadas")
        escribir("Límite de datos (vacío = sin límite)", "1.5")
        tocar("Guardar")
        esperar { "Hora feliz" in it && "1 Hora" !in it }
        assertEquals(null, perfil("1 Hora"))
        assertEquals("2M/9M", perfil("Hora feliz")!!["rate-limit"])
        // 1.5 × 1024³ = 1610612736 bytes. The decimal point must be read as a decimal, not as 15.
        assertTrue("|datos=1610612736\n" in perfil("Hora feliz")!!["on-login"]!!)  // 1,5 GB, no 15
    }

    @Test
    fun `borrar el plan con sus fichas tras confirmar`() = planes {
        editarHora()
        pulsar("Eliminar plan")
        // The warning counts all 3 fichas of the plan, 2 of them already used.
        esperar { "También se borran sus 3 fichas (2 ya usadas, que dejan de contar en Ventas)." in it }
        pulsar("Eliminar plan", ultimo = true)
        esperar { "1 Hora" !in it }
        assertEquals(null, perfil("1 Hora"))
        // Only that plan's fichas go; the others stay loaded.
        assertTrue(Rt.fichas.none { it.plan == "1 Hora" } && Rt.fichas.isNotEmpty())
    }

    @Test
    fun `las opciones avanzadas muestran los comandos de RouterOS`() = planes {
        tocar("Nuevo plan")
        tocar("Opciones avanzadas")
        esperar { l -> l.any { it.startsWith("/ip hotspot user profile add name=\"24 horas\" rate-limit=\"2M/5M\" shared-users=1") } }
    }

    @Test
    fun `convertir un plan de otro origen lo pasa al editor y al guardar es de PinZona`() = planes {
        assertTrue("Planes de otro origen" in textos())
        tocar("Convertir")
        esperar { "Este plan lo creó Mikhmon. Si lo guardas aquí, pasa a manejarlo PinZona." in it }
        tocar("Guardar")
        esperar { "Planes de otro origen" !in it && "Guardar" !in it }
        assertTrue(perfil("2 Horas MH")!!["on-login"]!!.startsWith("# PZ|v2|tipo=corrido|seg=7200|"))
    }

    @Test
    fun `PlanForm arma el rate-limit y la duracion`() {
        val f = PlanForm(d = "1", h = "2", m = "0", s = "30")
        // 1 day + 2 h + 30 s = 86400 + 7200 + 30 = 93630 s.
        assertEquals(93630L to "1d 02:00:30", f.segundos to f.winbox)
        assertEquals(listOf("Nuevo plan", "24 horas", "2 días", "45 minutos", "00:01:30"),
            listOf(PlanForm(d = "0"), PlanForm(), PlanForm(d = "2"), PlanForm(d = "0", m = "45"), PlanForm(d = "0", m = "1", s = "30")).map { it.sugerido })
        // Zero speeds give an empty rate-limit, even with the burst turned on.
        assertEquals("", PlanForm(subida = "0", bajada = "0", rafaga = true).rateLimit)
        // subidaKb turns "512" into 512k, while the download keeps its default 5M.
        assertEquals("512k/5M", PlanForm(subida = "512", subidaKb = true).rateLimit)
        // Ráfaga 10 Mbps sobre 5 (umbral 3): 10 s deseados → 34 s; la subida 4 sobre 2 (umbral 1): 40 s.
        assertEquals("2M/5M 4M/10M 1M/3M 40/34", PlanForm(rafaga = true).rateLimit)
        assertTrue(PlanForm(rafaga = true, rafagaBajada = "5").rafagaMal && !PlanForm(rafaga = true).rafagaMal)
        // corrido=false with 2 days gives 172800 s. The default form gives 0 for the same "2".
        assertEquals(172800L to 0L, PlanForm(corrido = false, vence = "2", venceDias = true).venceSeg to PlanForm(vence = "2").venceSeg)
        // De vuelta del router (planFormDesde, al editar): el mismo rate-limit; el vencimiento en horas enteras.
        val g = planFormDesde(PlanRouter("x", "x", 1.0, false, false, 5400L, "2M/5M 4M/10M 1M/3M 40/34", "2", "PinZona", vence = 90000L))
        // 5400 s is 0 d 1 h 30 m. 90000 s is 25 whole hours. A 10 s burst is recovered from
        // "40/34".
        assertEquals(listOf("0", "1", "30", "25", "10"), listOf(g.d, g.h, g.m, g.vence, g.rafagaSeg))
        assertEquals("2M/5M 4M/10M 1M/3M 40/34", g.rateLimit)
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }
    }
}
