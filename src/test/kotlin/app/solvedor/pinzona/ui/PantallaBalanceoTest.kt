package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.masterPagado
import app.solvedor.pinzona.sinCuentaDebug
import app.solvedor.pinzona.data.Balanceo
import app.solvedor.pinzona.mikrotik.RouterOsApi
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** La pantalla de Balanceo (desde el menú de App) contra el router de prueba. */
class PantallaBalanceoTest {
    private val router = RouterFalso.iniciar()
    @AfterEach fun parar() = router.parar()
    private fun api() = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)

    /**
     * Bal is shared state that survives between tests, so every field the screen reads is reset.
     * Defaults: 2 lines, RESPALDO, SOLO_BALANCEO.
     */
    private fun conectar(clave: String = "pinzona123") = with(Bal) {
        masterPagado()
        ip = "127.0.0.1:${router.puerto}"; usuario = "admin"; this.clave = clave
        leido = false; estado = null; error = null; lineas.clear(); salida = null; cuantas = 2; pasos.clear()
        modo = Balanceo.Modo.RESPALDO; uso = Balanceo.Uso.SOLO_BALANCEO
    }

    @Test
    fun `leer, guardar copia, aplicar, confirmar, medir y deshacer`() {
        // Reuses pz.datos if set, else creates a temp folder and sets it, so backups land under a
        // known folder.
        val datos = File(System.getProperty("pz.datos") ?: createTempDirectory().toString().also { System.setProperty("pz.datos", it) })
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers any path with 131072 zero bytes (128 KiB), so the speed measurement runs without
        // internet.
        web.createContext("/") { it.sendResponseHeaders(200, 131072); it.responseBody.use { o -> o.write(ByteArray(131072)) } }
        web.start()
        // The byte count is appended after "?bytes=".
        Balanceo.urlMedir = "http://127.0.0.1:${web.address.port}/?bytes="
        conectar()
        sinCuentaDebug = true
        Nav.actual = Pantalla.Inicio
        try {
            Escena(alto = 4000) { App() }.use { e ->
                e.tocar("Balanceo de internet")
                e.tocar("Leer el router")
                val t = e.esperar { "C52iG-5HaxD2HaxD · RouterOS 7.16.2" in it }
                assertTrue(t.any { it.startsWith("hAP ax² · 5 puertos gigabit") }, "$t")
                e.tocar("Guardar copia y aplicar")
                e.esperar { l -> l.any { it.startsWith("Balanceo puesto") } && "1. Starlink · ether1 · sin dato" in l }
                // The backup name carries the model without its hyphen: C52iG-5HaxD2HaxD →
                // C52iG5HaxD2HaxD.
                assertTrue(File(datos, "descargas/routers").listFiles()!!.any { it.name.startsWith("Antes-del-balanceo-C52iG5HaxD2HaxD-") })
                // Two lines give two netwatch entries.
                api().use { assertEquals(2, it.comando("/tool/netwatch/print").size) }
                e.tocar("Confirmar")
                e.esperar { "Confirmado: el balanceo se queda." in it }
                e.tocar("Medir y reajustar")
                // The regex takes a comma or a dot as the decimal mark, since number formatting
                // follows the locale.
                e.esperar(30_000) { l -> l.any { Regex("Starlink: 1[.,]0 Mbps\nInternet 2: 1[.,]0 Mbps").matches(it) } }
                e.tocar("Deshacer")
                e.esperar { "Listo: el router quedó como estaba." in it }
                // Undo removes the balancing and every netwatch entry.
                api().use { assertFalse(Balanceo.hay(it)); assertTrue(it.comando("/tool/netwatch/print").isEmpty()) }
            }
        } finally { web.stop(0) }
    }

    @Test
    fun `datos vacíos o malos, líneas, modo, uso, consejos y el aviso de RouterOS 7`() {
        // Errors come in order: empty IP first, then bad credentials, then a successful read.
        conectar(clave = "mala")
        Bal.ip = ""
        Escena(alto = 4000) { PantallaBalanceo() }.use { e ->
            e.tocar("Leer el router")
            e.esperar { "Escribe la IP del router." in it }
            Bal.ip = "127.0.0.1:${router.puerto}"
            e.tocar("Leer el router")
            e.esperar { "El usuario o la clave del router no son correctos." in it }
            Bal.clave = "pinzona123"
            e.tocar("Leer el router")
            e.esperar { l -> l.any { it.startsWith("Orden: Starlink → Internet 2 (") } }
            e.tocar("3")
            // Set directly, with no tap, to reach the no-bypass warning.
            Bal.bypass = false
            e.esperar { l -> l.any { it.startsWith("Sin bypass todos los Starlink dan la misma red") } }
            e.tocar("4G/5G")   // la línea 1
            e.tocar("ether4")
            // The selected line keeps its name but takes the tapped port and type.
            assertEquals("Starlink ether4 MOVIL", Bal.lineas[0].let { "${it.nombre} ${it.puerto} ${it.tipo}" })
            e.esperar { "• La línea 4G/5G va de respaldo y sus pruebas son cortas, para no gastar datos." in it }
            e.tocar("Repartir entre todos")
            e.esperar { "Reparto según la bajada: Starlink · Internet 2 · Internet 3 = 17 / 42 / 41 %" in it }
            Bal.clientes = "500"
            e.tocar("Balanceo y fichas en el mismo router")
            val t = e.esperar { l -> l.any { it.startsWith("Con 3 internet y ~500 clientes, este router no debería") } }
            assertTrue(t.any { it.startsWith("• Con 3 internet y ~500 clientes, deja este router solo para balancear") }, "$t")
            // Makes the fake router report RouterOS 6. After reading again, the apply button must
            // be gone.
            api().use { it.comando("/system/resource/set", mapOf("version" to "6.49.10 (long-term)")) }
            e.tocar("Leer otra vez")
            val v6 = e.esperar { l -> l.any { it.startsWith("El balanceo necesita RouterOS 7 y este router tiene 6.49.10.") } }
            assertFalse("Guardar copia y aplicar" in v6)
        }
    }

    @Test
    fun `el plan de la pantalla según el uso y el acceso`() {
        with(Bal) {
            lineas.clear(); salida = null; cuantas = 3; ip = "192.168.88.1"
            puertos = (1..5).map { "ether$it" to true }
            ajustarLineas()
            assertEquals(listOf("Starlink ether1 STARLINK", "Internet 2 ether2 FIBRA", "Internet 3 ether3 FIBRA"),
                lineas.map { "${it.nombre} ${it.puerto} ${it.tipo}" })
            uso = Balanceo.Uso.CON_FICHAS
            // With CON_FICHAS there is no separate output port.
            assertNull(plan().salida)
            uso = Balanceo.Uso.FICHAS_DETRAS
            assertEquals("ether5" to 2, plan().let { it.salida to it.revisores })
            ip = "10.88.0.7"
            assertEquals(3, plan().revisores)
        }
    }
}
