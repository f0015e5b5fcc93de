package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.masterPagado
import app.solvedor.pinzona.sinCuentaDebug
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.ZonaHoraria
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.time.LocalDateTime
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Doctor PinZona contra el router de prueba: revisar todo, cada arreglo y los problemas frecuentes. */
class PantallaDiagnosticoTest {
    private val router = RouterFalso.iniciar()
    private val api = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    /**
     * Runs per test instance, saving a config that points at this test's router.
     */
    init {
        masterPagado()
        Rt.guardarCfg(RouterConfig("Doctor", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZDOCTOR"))
    }
    @AfterEach fun parar() { api.close(); router.parar(); Rt.olvidarRouters() }

    /**
     * first() throws when nothing matches the query.
     */
    private fun uno(menu: String, q: String? = null) = api.comando("$menu/print", consulta = listOfNotNull(q)).first()
    private fun poner(menu: String, vararg a: Pair<String, String>) = api.comando("$menu/set", mapOf(*a))

    /** Revisa, toca [boton] y ve [msj]; en la revisión siguiente [malo] ya no sale (y [bueno] sí). */
    private fun arregla(malo: String, boton: String, msj: String, bueno: String? = null) =
        Escena(1240, 2600) { PantallaDiagnostico() }.use { e ->
            e.tocar("Revisar todo")
            e.esperar { l -> l.any { malo in it } && "Revisar todo" in l }
            e.tocar(boton)
            e.esperar { l -> l.any { it.startsWith(msj) } }
            e.tocar("Revisar todo")
            e.esperar { l -> "Revisar todo" in l && l.none { malo in it } && (bueno == null || bueno in l) }
        }

    @Test
    fun `revisar todo desde Caja muestra su avance y los chequeos del peor al mejor`() {
        poner("/ip/hotspot", "numbers" to "hotspot1", "disabled" to "yes")
        // Un router que no contesta deja ver el avance; al cerrarlo la revisión termina con el error.
        val mudo = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Rt.guardarCfg(Rt.cfg!!.copy(puerto = mudo.localPort))
        sinCuentaDebug = true
        Nav.actual = Pantalla.Caja
        Escena(1240, 2600) { App() }.use { e ->
            e.tocar("Doctor PinZona")
            e.tocar("Revisar todo")
            e.esperar { "Hablando con el router…" in it && "Revisar todo" !in it }
            mudo.close()
            e.esperar { "No se pudo entrar al router" in it && "Revisar todo" in it }
            // Back to the fake router so the full check can finish.
            Rt.guardarCfg(Rt.cfg!!.copy(puerto = router.puerto))
            e.tocar("Revisar todo")
            val l = e.esperar { "Revisar todo" in it && "Portal completo (hotspot)" in it }
            // The expected order is worst to best. Any missing text gives -1 and breaks the sorted
            // order or the first >= 0 check.
            val i = listOf("Está APAGADO: nadie puede comprar ni entrar.", "La hora no se corrige sola",
                "Existe el usuario \"admin\"", "El router tiene internet", "Portal completo (hotspot)",
                "No se ve la antena Starlink (192.168.100.1)").map { l.indexOf(it) }
            assertEquals(i.sorted(), i, "$l")
            assertTrue(i.first() >= 0, "$l")
        }
    }

    @Test
    fun `prende el hotspot`() {
        poner("/ip/hotspot", "numbers" to "hotspot1", "disabled" to "yes")
        arregla("Está APAGADO", "Prender el hotspot", "Hotspot prendido.", "Prendido.")
        assertEquals("false", uno("/ip/hotspot")["disabled"])
    }

    @Test
    fun `pone los DNS de Google`() {
        // Dropping peer DNS on ether1's DHCP client leaves the router unable to resolve names.
        poner("/ip/dhcp-client", "numbers" to uno("/ip/dhcp-client", "interface=ether1")[".id"]!!, "use-peer-dns" to "no")
        arregla("no resuelve nombres", "Poner DNS de Google", "DNS 8.8.8.8 y 8.8.4.4 puestos.", "El router resuelve nombres (DNS)")
        assertEquals("8.8.8.8,8.8.4.4", uno("/ip/dns")["servers"])
    }

    @Test
    fun `pide IP de nuevo al proveedor`() {
        // Every DHCP client shows as searching, so the router appears to have no internet.
        api.comando("/ip/dhcp-client/print").forEach { poner("/ip/dhcp-client", "numbers" to it[".id"]!!, "status" to "searching...") }
        arregla("El router NO tiene internet", "Pedir IP de nuevo al Starlink", "Listo: el router pidió una IP nueva.", "El router tiene internet")
        assertEquals("bound", uno("/ip/dhcp-client", "interface=ether1")["status"])
    }

    @Test
    fun `cambia la direccion del portal a login wifi`() {
        poner("/ip/hotspot/profile", "numbers" to "hsprof1", "dns-name" to "wifi.com")
        arregla("dominio real (wifi.com)", "Cambiar a login.wifi", "Dirección del portal: login.wifi")
        assertEquals("login.wifi", uno("/ip/hotspot/profile", "name=hsprof1")["dns-name"])
    }

    @Test
    fun `reinstala el portal al que le faltan archivos`() {
        // Removing one portal file is enough to flag the portal as incomplete.
        api.comando("/file/remove", mapOf("numbers" to "hotspot/status.html"))
        arregla("Al portal le faltan archivos", "Reinstalar el portal de PinZona", "Portal reinstalado", "Portal completo (pinzona-portal)")
        assertEquals("pinzona-portal", uno("/ip/hotspot/profile", "name=hsprof1")["html-directory"])
    }

    @Test
    fun `pone la zona horaria de esta PC`() {
        val pc = ZonaHoraria.sugerida()
        // Picks a zone different from this PC's, whichever that is.
        poner("/system/clock", "time-zone-name" to if (pc == "Europe/Madrid") "America/Bogota" else "Europe/Madrid")
        arregla("Zona horaria: ", "Poner la zona de esta PC", "Zona ${ZonaHoraria.nombre(pc)} ($pc).")
        assertEquals(pc, uno("/system/clock")["time-zone-name"])
    }

    @Test
    fun `activa la hora por internet`() {
        arregla("La hora no se corrige sola", "Activar hora por internet", "Hora por internet activada.")
        assertEquals("true", uno("/system/ntp/client")["enabled"])
    }

    @Test
    fun `pone en el router la hora de esta PC`() {
        poner("/system/clock", "time-zone-name" to ZonaHoraria.sugerida())
        // Two hours behind. After the fix the router must be within 2 minutes of now.
        val antes = LocalDateTime.now().minusHours(2)
        poner("/system/clock", "date" to antes.toLocalDate().toString(), "time" to antes.toLocalTime().withNano(0).toString())
        arregla("La hora del router está corrida", "Poner la hora de esta PC", "Hora del router corregida.")
        val r = uno("/system/clock").let { LocalDateTime.parse("${it["date"]}T${it["time"]}") }
        assertTrue(Duration.between(r, LocalDateTime.now()).abs().toMinutes() < 2, "$r")
    }

    @Test
    fun `arregla un hallazgo del blindaje`() {
        arregla("Prueba de velocidad del router abierta", "Apagarlo", "Arreglado: Prueba de velocidad del router abierta")
        assertEquals("false", uno("/tool/bandwidth-server")["enabled"])
    }

    @Test
    fun `un problema frecuente revisa solo lo suyo y da sus consejos`() = Escena(1240, 2600) { PantallaDiagnostico() }.use { e ->
        e.tocar("Las fichas vencen a otra hora")
        val l = e.esperar { "Revisar todo" in it && "La hora no se corrige sola" in it }
        assertTrue("El router debe tener la zona horaria de tu país (la de esta PC) y la hora por internet." in l.map { it.removePrefix("•  ") }, "$l")
        // Only this problem's checks run: no internet or hotspot lines.
        assertTrue(l.none { "internet" in it && it.startsWith("El router") } && l.none { it.startsWith("Hotspot ") }, "$l")
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }
    }
}
