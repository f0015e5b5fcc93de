package app.solvedor.pinzona.data

import app.solvedor.pinzona.data.Balanceo.Linea
import app.solvedor.pinzona.data.Balanceo.Modo
import app.solvedor.pinzona.data.Balanceo.Plan
import app.solvedor.pinzona.data.Balanceo.Tipo
import app.solvedor.pinzona.data.Balanceo.Uso
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.router.RouterFalso

/** Balanceo contra el router de prueba (stubs/router, con dos internet: ether1 y ether2). */
class BalanceoTest {
    /**
     * JUnit creates a test instance for each method, so every test starts its own fake router, and
     * parar stops it after the test.
     */
    private val router = RouterFalso.iniciar()
    @AfterEach fun parar() = router.parar()
    /**
     * Each call opens a new connection. The tests close it with use.
     */
    private fun api() = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)

    private val dos = listOf(Linea(1, "Starlink", Tipo.STARLINK, "ether1"), Linea(2, "Fibra", Tipo.FIBRA, "ether2"))
    private fun plan(modo: Modo, uso: Uso = Uso.SOLO_BALANCEO, salida: String? = "ether4", lineas: List<Linea> = dos, revisores: Int = 2) =
        Plan(lineas, modo, uso, salida, true, revisores)

    /** La configuración que el balanceo toca, sin ids ni campos vacíos (ni `disabled=false`, que el router calla o dice). */
    private fun foto(a: RouterOsApi) = listOf("/ip/route", "/ip/firewall/mangle", "/ip/firewall/filter", "/ip/firewall/nat",
        "/ip/firewall/address-list", "/tool/netwatch", "/routing/table", "/ip/dhcp-client", "/ip/address", "/ip/pool",
        "/ip/dhcp-server", "/ip/dhcp-server/network", "/interface/list/member", "/interface/bridge/port", "/system/script",
        "/system/scheduler").associateWith { m -> a.comando("$m/print").map { f -> f.filter { it.key != ".id" && it.value != "" && "${it.key}=${it.value}" != "disabled=false" } }.toSet() }

    /**
     * Only entries whose comment starts with Balanceo.TAG. Everything else on the router is
     * ignored.
     */
    private fun RouterOsApi.nuestros(m: String) = comando("$m/print").filter { it["comment"].orEmpty().startsWith(Balanceo.TAG) }

    @Test
    fun `repartir con bancos, estado, confirmar y deshacer deja el router como estaba`() = api().use { a ->
        // El script de dos líneas del cliente DHCP de ether1 también vuelve entero.
        a.comando("/ip/dhcp-client/set", mapOf(".id" to a.comando("/ip/dhcp-client/print").first { it["interface"] == "ether1" }[".id"]!!,
            "script" to ":log info \"subió\"\n:log info \"listo\""))
        // Taken after the DHCP script is changed, so undoing the setup must bring back the
        // two-line script too.
        val antes = foto(a)
        val r = Balanceo.aplicar(a, plan(Modo.REPARTIR_BANCOS)) {}
        assertTrue(r.texto.startsWith("Balanceo puesto"))
        val rutas = a.nuestros("/ip/route")
        // Recursivas por los revisores, en orden de línea; los revisores por la puerta DHCP de su puerto.
        assertEquals(listOf("1", "2", "3", "4"), rutas.filter { it["routing-table"] == null && it["dst-address"] == "0.0.0.0/0" }.map { it["distance"] })
        assertEquals(listOf("192.168.1.1%ether1", "192.168.1.1%ether1", "192.168.0.1%ether2", "192.168.0.1%ether2"),
            rutas.filter { it["comment"].orEmpty().endsWith("revisor") }.map { it["gateway"] })
        assertEquals(setOf("pz-linea1", "pz-linea2"), rutas.mapNotNull { it["routing-table"] }.toSet())
        val nw = a.nuestros("/tool/netwatch")
        assertEquals(listOf("PinZona: balanceo 1 vigilancia", "PinZona: balanceo 2 vigilancia"), nw.map { it["comment"] })
        assertTrue(nw[0]["down-script"]!!.contains("se cayó Starlink\"") && nw[0]["down-script"]!!.contains("mangle disable"))
        // Marcas: todas "… reparto" (Prioridad deja el FastTrack apagado); PCC 7 a 3; los bancos por la fibra.
        val mangle = a.nuestros("/ip/firewall/mangle")
        assertTrue(mangle.all { it["comment"]!!.endsWith(" reparto") })
        val pcc = mangle.filter { it["per-connection-classifier"] != null }
        // Counts the PCC rules per mark: seven for the first line and three for the second.
        assertEquals(listOf(7, 3), listOf("pz-linea1", "pz-linea2").map { m -> pcc.count { it["new-connection-mark"] == m } })
        assertEquals("pz-linea2", mangle.single { it["dst-address-list"] == "pz-bancos" }["new-connection-mark"])
        assertEquals(Balanceo.BANCOS, a.nuestros("/ip/firewall/address-list").map { it["address"] })
        assertTrue(a.comando("/ip/firewall/filter/print").single { it["action"] == "fasttrack-connection" }["disabled"] == "true")
        // La salida ether4 va en el puente, que ya tiene su red: no se le pone otra.
        assertTrue(a.nuestros("/ip/address").isEmpty())

        val e = Balanceo.estado(a)
        assertEquals(listOf("1 Starlink ether1", "2 Fibra ether2"), e.lineas.map { "${it.n} ${it.nombre} ${it.puerto}" })
        assertEquals(Modo.REPARTIR_BANCOS, e.modo)
        assertTrue(e.porConfirmar)
        Balanceo.confirmar(a)
        assertFalse(Balanceo.estado(a).porConfirmar)
        assertTrue(Balanceo.hay(a))
        Balanceo.deshacer(a)
        assertFalse(Balanceo.hay(a))
        // After deshacer, every section in foto must equal the snapshot taken before aplicar.
        assertEquals(antes, foto(a))
    }

    @Test
    fun `respaldo con tres revisores, sin marcas, y la salida sin red recibe la suya`() = api().use { a ->
        a.comando("/interface/bridge/port/remove", mapOf(".id" to a.comando("/interface/bridge/port/print", consulta = listOf("interface=ether5")).single()[".id"]!!))
        val antes = foto(a)
        val r = Balanceo.aplicar(a, Plan(dos, Modo.RESPALDO, Uso.FICHAS_DETRAS, "ether5", false, 3)) {}
        // Two lines with three checkers each give six routes, with distances 1 to 6.
        assertEquals((1..6).map { "$it" }, a.nuestros("/ip/route").filter { it["routing-table"] == null && it["dst-address"] == "0.0.0.0/0" }.map { it["distance"] })
        assertTrue(a.nuestros("/ip/firewall/mangle").isEmpty())
        assertTrue(a.comando("/ip/firewall/filter/print").single { it["action"] == "fasttrack-connection" }["disabled"] != "true")
        assertEquals("ether5", a.nuestros("/ip/address").single { it["address"] == "192.168.77.1/24" }["interface"])
        assertTrue(a.nuestros("/ip/dhcp-server").isEmpty() && r.texto.contains("pon IP 192.168.77.2"))
        assertFalse(a.nuestros("/tool/netwatch")[0]["down-script"]!!.contains("mangle"))
        Balanceo.deshacer(a)
        assertEquals(antes, foto(a))
    }

    @Test
    fun `un dato vacío o equivocado da su mensaje y no toca el router`() = api().use { a ->
        val antes = foto(a)
        fun error(p: Plan) = assertThrows<RouterOsError> { Balanceo.aplicar(a, p) {} }.message
        assertEquals("Escoge el puerto de Fibra.", error(plan(Modo.RESPALDO, lineas = listOf(dos[0], dos[1].copy(puerto = "")))))
        assertEquals("Cada internet va en su propio puerto.", error(plan(Modo.RESPALDO, lineas = listOf(dos[0], dos[1].copy(puerto = "ether1")))))
        assertEquals("La salida no puede ser el puerto de un internet.", error(plan(Modo.RESPALDO, salida = "ether2")))
        assertTrue(error(plan(Modo.REPARTIR_BANCOS, lineas = listOf(dos[0], dos[1].copy(tipo = Tipo.STARLINK))))!!.startsWith("Para los bancos"))
        // All the checks above failed before writing anything, so the snapshot is unchanged.
        assertEquals(antes, foto(a))
        // Set last so that the earlier checks ran on a version-7 router. /system/resource is not
        // part of foto.
        a.comando("/system/resource/set", mapOf("version" to "6.49.10 (long-term)"))
        assertEquals("El balanceo necesita RouterOS 7 y este router tiene 6.49.10 (long-term).", error(plan(Modo.RESPALDO)))
    }

    @Test
    fun `medir por la línea y reajustar el reparto a lo medido`() = api().use { a ->
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // 262144 bytes is 256 KiB. At 8 bits per byte over one second that is 2.097 Mbps, which
        // the 2.1 check below allows.
        web.createContext("/") { it.sendResponseHeaders(200, 262144); it.responseBody.use { o -> o.write(ByteArray(262144)) } }
        web.start()
        try {
            Balanceo.urlMedir = "http://127.0.0.1:${web.address.port}/prueba?bytes="
            Balanceo.aplicar(a, plan(Modo.REPARTIR, Uso.CON_FICHAS, salida = null)) {}
            assertTrue(a.nuestros("/ip/firewall/address-list").isEmpty() && a.nuestros("/ip/address").isEmpty())
            var tramos = 0
            // medir opens each extra connection through this lambda, and tramos counts how many it
            // asked for.
            val m = Balanceo.medir(a, 2, true) { tramos++; api() }
            assertEquals(1, tramos)
            assertEquals(2.1, m.bajada!!, 0.01)   // 256 KiB en el segundo que dice el router
            // The temporary rules used for measuring must be gone once medir returns.
            assertTrue(a.nuestros("/ip/firewall/mangle").none { it["comment"]!!.endsWith("medir") })
            Balanceo.reajustar(a, mapOf(1 to 30, 2 to 90))
            val mangle = a.nuestros("/ip/firewall/mangle")
            val pcc = mangle.filter { it["per-connection-classifier"] != null }
            assertEquals(listOf(3, 8), listOf("pz-linea1", "pz-linea2").map { n -> pcc.count { it["new-connection-mark"] == n } })
            // Mangle rules run in order, so every PCC rule must come before the first mark-routing
            // rule.
            assertTrue(mangle.indexOfLast { it["per-connection-classifier"] != null } < mangle.indexOfFirst { it["action"] == "mark-routing" })
        } finally { web.stop(0) }
    }

    @Test
    fun `reglas de reparto, modelo, cuánto aguanta y consejos`() {
        assertEquals("67 / 33", Balanceo.repartoTexto(dos))
        assertEquals("50 / 25 / 25", Balanceo.repartoTexto(dos + Linea(3, "Otra", Tipo.FIBRA, "ether3")))
        assertEquals("hAP ax²", Balanceo.modelo("hAP ax^2")?.nombre)
        assertEquals("hAP ax²", Balanceo.modelo("C52iG-5HaxD2HaxD")?.nombre)
        // hAP ax²: 80 clientes con 2 internet, un tercio menos por cada internet más; uno desconocido, 30.
        assertTrue(Balanceo.aguantaFichas("C52iG-5HaxD2HaxD", 2, 80) && !Balanceo.aguantaFichas("C52iG-5HaxD2HaxD", 2, 81))
        assertTrue(Balanceo.aguantaFichas("C52iG-5HaxD2HaxD", 3, 53) && !Balanceo.aguantaFichas("C52iG-5HaxD2HaxD", 4, 27))
        // An empty model name gets the fallback limit of 30 clients with two lines.
        assertTrue(Balanceo.aguantaFichas("", 2, 30) && !Balanceo.aguantaFichas("", 2, 31))
        val c = Balanceo.recomendacion("RB750Gr3", 3, 100, Modo.REPARTIR_BANCOS)
        assertTrue(c[0].startsWith("Con 3 internet y ~100 clientes") && c.last().startsWith("Los bancos"), "$c")
    }
}
