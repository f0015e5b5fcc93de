package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** En vivo (desde el menú de App) contra el router de prueba, cuyas sesiones y puertos cuentan bytes solos. */
class PantallaEnVivoTest {
    private val router = RouterFalso.iniciar()
    /**
     * Each test gets its own RouterFalso on a new port, so the saved routers are forgotten to keep
     * the next test from reaching a stopped one.
     */
    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }

    /**
     * Opens a new API connection for each call and closes it when the block ends, so no connection
     * outlives the call.
     */
    private fun <T> api(f: (RouterOsApi) -> T) = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use(f)
    private fun filas(menu: String, vararg q: String) = api { it.comando("$menu/print", consulta = q.toList()) }

    private fun enVivo(puerto: Int = router.puerto, f: Escena.() -> Unit) {
        // The demo test passes a port with nothing listening; every other test points the app at
        // this test's router.
        Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", puerto, "admin", "pinzona123", serial = "PZVIVO"))
        sinCuentaDebug = true
        // Nav.actual is shared between tests, so it is reset to make App open on Inicio before "En
        // vivo" is tapped.
        Nav.actual = Pantalla.Inicio
        Escena(alto = 1600) { App() }.use { e -> e.tocar("En vivo"); e.f() }
    }

    /** "1.2 Mbps", "850 kbps", "0 bps" → bits por segundo. */
    private fun bps(t: String): Double = t.substringBefore(' ').replace(',', '.').toDouble() *
        when { t.endsWith("Mbps") -> 1e6; t.endsWith("kbps") -> 1e3; else -> 1.0 }

    @Test
    fun `bajada y subida de la entrada y del hotspot, con su historia, se renuevan cada pocos segundos`() = enVivo {
        // Las tarjetas de la entrada se llenan con la primera lectura de actualizarEnVivo.
        esperar { l -> Rt.vivoHistoria.size >= 2 && l.any { it.startsWith("Red del hotspot: ↓ ") && "↓ 0 bps" !in it } &&
            l[l.indexOf("Internet bajando (todo el router)") + 1] != "—" && l[l.indexOf("Internet subiendo") + 1] != "—" }
        // The history has to grow again after the first readings, which shows the screen keeps
        // polling and did not read only once.
        val n = Rt.vivoHistoria.size
        esperar { Rt.vivoHistoria.size > n }
    }

    @Test
    fun `la linea de la entrada dice por donde entra internet y como va el router`() {
        // Sin el cliente DHCP de ether1, la primera salida que encuentra Seguridad.wan es ether2.
        api { a -> a.comando("/ip/dhcp-client/set", mapOf(".id" to filas("/ip/dhcp-client", "interface=ether1").single()[".id"]!!, "disabled" to "yes")) }
        enVivo {
            esperar { l -> "Internet entra por ether2" in l && l.any { it.startsWith("Procesador ") && it.endsWith(" · Memoria 236 de 1024 MB · 41 °C") } }
        }
    }

    @Test
    fun `conectados con nombre, direccion, MAC, tiempo, lo que le queda y velocidad, los mas rapidos primero`() = enVivo {
        // Both fake sessions must show a nonzero download before the list is checked, so the order
        // compares real speeds.
        val t = esperar { l -> "Luis" in l && "Galaxy-A14" in l && l.count { it.startsWith("↓ ") && it != "↓ 0 bps" } == 2 }
        assertTrue("Ficha 730155 · 192.168.88.31 · 3C:28:6D:91:0A:47" in t, "$t")
        assertTrue(t.any { it.startsWith("Conectado 38m") && it.endsWith(" · le queda 21m48s") }, "$t")
        // Each client shows a ↓ line and then a ↑ line, so chunked(2) gives one total per client.
        // For example, "1.2 Mbps" and "850 kbps" sum to 2,050,000.
        val v = t.filter { it.startsWith("↓ ") || it.startsWith("↑ ") }.map { bps(it.drop(2)) }.chunked(2) { it.sum() }
        // The 100 kbps slack absorbs rounding in the displayed figures. The first client must not
        // be slower than the second.
        assertTrue(v[0] + 100_000 >= v[1], "$t")
    }

    @Test
    fun `la pausa deja de leer y Seguir vuelve a leer`() = enVivo {
        esperar { Rt.vivoHistoria.isNotEmpty() && it.any { s -> s.startsWith("Conectado ") } }
        pulsar("Pausar")
        esperar { "Seguir" in it }
        // Lets a reading already under way when Pausar was pressed finish before the baseline is
        // taken.
        Thread.sleep(500)
        val h = Rt.vivoHistoria.size
        val tiempos = textos().filter { it.startsWith("Conectado ") }
        // Waits longer than the few seconds between readings, so any reading during the pause
        // would change the history or the connected times.
        Thread.sleep(4000)
        assertEquals(h, Rt.vivoHistoria.size)
        assertEquals(tiempos, textos().filter { it.startsWith("Conectado ") })
        pulsar("Seguir")
        esperar { Rt.vivoHistoria.size > h && textos().filter { s -> s.startsWith("Conectado ") } != tiempos }
    }

    @Test
    fun `Expulsar quita la sesion y Bloquear bloquea la MAC y la saca`() = enVivo {
        // Both sessions must show their Expulsar button before the first one is pressed.
        esperar { it.count { s -> s == "Expulsar" } == 2 }
        pulsar("Expulsar")
        // Which client is expelled depends on the speed order, so its code is taken from the
        // message.
        val fuera = esperar { l -> l.any { it.endsWith(" expulsado (puede volver a entrar con su ficha).") } }
            .first { it.endsWith("expulsado (puede volver a entrar con su ficha).") }.substringBefore(" expulsado")
        esperar { it.count { s -> s == "Expulsar" } == 1 }
        // The one session left is the one the Bloquear button now applies to.
        val queda = filas("/ip/hotspot/active").single()
        assertTrue(queda["user"] != fuera && fuera in setOf("915206", "730155"), fuera)
        pulsar("Bloquear")
        esperar { "Nadie conectado ahora." in it }
        assertEquals(emptyList(), filas("/ip/hotspot/active"))
        assertEquals("PinZona: bloqueado", filas("/ip/hotspot/ip-binding", "type=blocked", "mac-address=${queda["mac-address"]}").single()["comment"])
    }

    @Test
    fun `Mas acciones - nombre, IP fija y paso libre con limite`() {
        // Removing 730155's session leaves a single "Más…", which belongs to the device with this
        // MAC.
        api { a -> a.comando("/ip/hotspot/active/remove", mapOf(".id" to filas("/ip/hotspot/active", "user=730155").single()[".id"]!!)) }
        val mac = "A4:C3:F0:5B:12:9E"
        fun lease() = filas("/ip/dhcp-server/lease", "mac-address=$mac").single()
        enVivo {
            esperar { "Galaxy-A14" in it }
            pulsar("Más…"); pulsar("Ponerle nombre"); escribir("Nombre", "Tablet de Ana"); pulsar("Guardar")
            esperar { "Tablet de Ana" in it && "Listo: $mac se llama Tablet de Ana." in it }
            assertEquals("PinZona: Tablet de Ana", lease()["comment"])
            pulsar("Más…"); pulsar("Fijar su IP")
            esperar { "La IP 192.168.88.23 queda fija para Tablet de Ana." in it }
            assertEquals("false", lease()["dynamic"])
            pulsar("Más…"); pulsar("Paso libre, sin ficha"); escribir("Bajada máxima (Mbps)", "5"); pulsar("Guardar")
            esperar { "Nadie conectado ahora." in it }
        }
        assertEquals("PinZona: libre · Tablet de Ana", filas("/ip/hotspot/ip-binding", "type=bypassed", "mac-address=$mac").single()["comment"])
        // max-limit is upload/download, so "0/5M" means no upload limit and 5 Mbps down. The queue
        // name is the MAC without colons.
        assertEquals("0/5M", filas("/queue/simple", "name=pz-libre-A4C3F05B129E").single()["max-limit"])
    }

    @Test
    fun `modo demostracion - el hotspot se mueve sin router`() {
        // Takes a free port and closes it at once, so connecting to it is refused.
        val cerrado = ServerSocket(0).use { it.localPort }
        System.setProperty("pz.demo", "true")
        try {
            enVivo(cerrado) {
                esperar { Rt.vivoHistoria.size >= 2 }
                // In demo mode every download sample must fall between 0.5 and 18 Mbps, and every
                // upload sample between 0.1 and 4 Mbps.
                assertTrue(Rt.vivoHistoria.all { (b, s) -> b in 500_000..18_000_000 && s in 100_000..4_000_000 }, "${Rt.vivoHistoria}")
                esperar { l -> l.any { it.startsWith("Red del hotspot: ↓ ") && "↓ 0 bps" !in it } }
            }
        } finally { System.clearProperty("pz.demo") }
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }
    }
}
