package app.solvedor.pinzona.ui

import android.content.PrefsArchivo
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Inicio y Ventas, desde el menú de App, contra el router de prueba. */
class PantallaInicioTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh router seeded from
     * router.json and sees none of the other tests' changes.
     */
    private val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))
    private val api = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    private val cfg = RouterConfig("Centro", "127.0.0.1", router.puerto, "admin", "pinzona123", modelo = "hAP ax^2", version = "7.16.2", serial = "PZINICIO")

    /**
     * Clears the session and points Nube back at Rt.prefs, undoing any account file that cuenta()
     * set. The connection is closed before its router stops.
     */
    @AfterEach fun parar() { Nube.borrarSesion(); Nube.init(Rt.prefs); api.close(); router.parar(); Rt.olvidarRouters() }

    /** Un cambio en el router de prueba: `menu/set` de la fila que cumple [donde]. */
    private fun poner(menu: String, donde: String, vararg v: Pair<String, String>) =
        api.comando("$menu/set", mapOf(".id" to api.comando("$menu/print", consulta = listOf(donde)).single()[".id"]!!) + v)

    /** La cuenta de la nube guardada en este equipo (como la deja la entrada), sin sesión. */
    private fun cuenta(json: String) = Nube.init(PrefsArchivo(File(Files.createTempDirectory("n").toFile(), "p.json")).apply {
        // Each call uses its own temporary prefs file, so an account saved in one test never leaks
        // into another.
        edit().putString("nubeCuenta", json).apply()
    })

    /** App con el router de prueba elegido: Inicio lo lee y luego se toca [p] en el menú. */
    private fun app(p: String = "Inicio", f: (Escena) -> Unit) {
        // Starting on Ajustes and tapping "Inicio" makes the screen read the router. Waiting for
        // Rt.cargando to clear means [p] is tapped only after that read is done.
        sinCuentaDebug = true
        Dinero.configurar(Divisa.USD, Divisa.VES, tasaVes = 100.0)
        Rt.guardarCfg(cfg)
        Nav.actual = Pantalla.Ajustes
        Escena(alto = 2400) { App() }.use { e ->
            e.tocar("Inicio"); e.esperar { "Crear fichas rápido" in it && !Rt.cargando }; e.tocar(p); f(e)
        }
    }

    @Test
    fun `Inicio muestra el estado del router y el trafico en vivo`() = app { e ->
        val t = e.esperar { l -> l.any { Regex("\\d+ %").matches(it) } && l.any { it.startsWith("Conectados ahora · 2 equipos") } && l.any { Regex("↓ [1-9].*").matches(it) } }
        // The model saved as "hAP ax^2" has to be shown with a superscript ².
        assertTrue(listOf("hAP ax²", "7.16.2 (stable)", "787 de 1024 MB").all { it in t } && t.any { it.startsWith("3d4h1") }, "$t")
    }

    @Test
    fun `Inicio muestra lo vendido hoy y su total en la moneda principal`() {
        // Same minute-precision stamp as the creada= field in the comment, so the sale falls on
        // today.
        val hoy = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // A 0.5 USD sale added to the seeded ones, whose total is 11,00 $ (see the Ventas test).
        // That makes the expected total 11,50 $.
        poner("/ip/hotspot/user", "name=482913", "uptime" to "5m", "comment" to "PZ|plan=1 Hora|usd=0.5|vend=Dueño|creada=$hoy")
        app { e ->
            val t = e.esperar { "1 venta" in it }
            assertTrue(listOf("Vendido hoy", "0,50 $", "1 ficha", "Total en dólares", "11,50 $").all { it in t }, "$t")
        }
    }

    @Test
    fun `el boton de un plan crea fichas en el router`() = app { e ->
        e.esperar { "1 Hora 50,00 Bs" in it }
        e.tocar("1 Hora 50,00 Bs")
        e.escribir("Cuántas", "3")
        e.tocar("Crear")
        e.esperar { "Listo: 3 fichas nuevas de 1 Hora." in it }
        // Only fichas stamped with today's date by the owner count, so seeded fichas of the same
        // plan are left out.
        val nuevas = api.comando("/ip/hotspot/user/print", consulta = listOf("profile=1 Hora")).filter { "vend=Dueño|creada=" + LocalDateTime.now().toLocalDate() in it["comment"].orEmpty() }
        assertEquals(3, nuevas.size)
        e.tocar("Cerrar")
        assertFalse("Cuántas" in e.textos())
    }

    @Test
    fun `Actualizar vuelve a leer el router`() = app { e ->
        e.esperar { "Semana 800,00 Bs" in it }
        // monto=1 in USD at rate 100 must show as 100,00 Bs once the router is read again.
        api.comando("/ip/hotspot/user/profile/add", mapOf("name" to "2 Horas", "on-login" to "# PZ|v2|tipo=corrido|seg=7200|monto=1|mon=usd|pre=|largo=6|num=1|datos=0"))
        e.tocar("Actualizar")
        e.esperar { "2 Horas 100,00 Bs" in it }
    }

    @Test
    fun `avisos de Inicio - sin router, error del router, hotspot apagado, salud, Mikhmon y plan de la cuenta`() {
        // 50 fichas a month minus 12 used leaves the "38 fichas de 50" the test expects. The
        // greeting uses only the first word of nombre.
        cuenta("""{"id":7,"nombre":"Ana Pérez","estado":{"fichas_mes":50,"fichas_usadas":12}}""")
        poner("/ip/hotspot", "name=hotspot1", "disabled" to "true")
        poner("/system/health", "name=temperature", "value" to "80")
        app { e ->
            val t = e.esperar { "Hotspot apagado" in it && l(it, "El router está muy caliente (80 °C)") }
            assertTrue("¡Hola, Ana!" in t && "Plan Básico: este mes te quedan 38 fichas de 50." in t && l(t, "Este router tiene planes de Mikhmon"), "$t")
            // Actualizar reconnects with the saved config, so a wrong clave must surface the
            // router's login error.
            Rt.guardarCfg(cfg.copy(clave = "mala"))
            e.tocar("Actualizar")
            e.esperar { "El usuario o la clave del router no son correctos." in it }
            Rt.olvidarRouters()
            e.esperar { "Primero conecta un router" in it }
        }
    }
    private fun l(t: List<String>, inicio: String) = t.any { it.startsWith(inicio) }

    @Test
    fun `Ventas - periodo, tabla y totales por moneda`() = app("Ventas") { e ->
        e.esperar { "No hay ventas en este tiempo." in it }
        e.tocar("Todo")
        val t = e.esperar { "730155" in it }
        // código, plan, cliente (el equipo conectado) y valor
        val i = t.indexOf("730155")
        // A sale row lists, right after its code: the plan, the client's MAC, and the value in
        // both currencies (0,50 $ at rate 100 is 50,00 Bs).
        assertEquals(listOf("1 Hora · 1 h", "3C:28:6D:91:0A:47", "0,50 $ · 50,00 Bs"), t.subList(i + 1, i + 4))
        assertTrue(listOf("+ 11,00 $", "+ 0,00 Bs", "5", "Dueño", "Ana").all { it in t } && "S5829401" in t, "$t")
    }

    @Test
    fun `Exportar a Excel deja un xlsx con las ventas de la lista`() = app("Ventas") { e ->
        e.tocar("Todo")
        e.esperar { "730155" in it }
        e.tocar("Exportar a Excel")
        // The file path is taken from the status message itself.
        val ruta = e.esperar { l(it, "Guardado en ") }.first { it.startsWith("Guardado en ") }.removePrefix("Guardado en ")
        XSSFWorkbook(File(ruta)).use { x ->
            val h = x.getSheet("Ventas")
            assertEquals("Ventas: Todo (5 fichas)", h.getRow(0).getCell(0).stringCellValue)
            // Row 0 is the title and the five sales are rows 2 to 6. They are compared as a set,
            // so row order does not matter.
            assertEquals(setOf("730155", "915206", "S5829401", "119384", "invitado"), (2..6).map { h.getRow(it).getCell(0).stringCellValue }.toSet())
        }
    }

    @Test
    fun `una vendedora ve solo sus ventas y no ve lo del dueno`() {
        // A seller account allowed only the "ventas" module.
        cuenta("""{"id":7,"nombre":"Negocio","vendedor":{"id":3,"nombre":"Ana","permisos":{"modulos":["ventas"]}},"estado":{}}""")
        app { e ->
            val t = e.esperar { "Total en dólares" in it }
            // The seller's total is lower than the owner's 11,00 $, and the owner-only card is
            // hidden.
            assertTrue("10,00 $" in t && "PinZona Master" !in t, "$t")
            e.tocar("Ventas")
            e.tocar("Todo")
            val v = e.esperar { "915206" in it }
            assertTrue("S5829401" in v && "730155" !in v && "Por vendedor" !in v && "+ 10,00 $" in v, "$v")
        }
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            // The app is started once for the whole class, before any router or Escena is created.
            arrancarApp()
        }
    }
}
