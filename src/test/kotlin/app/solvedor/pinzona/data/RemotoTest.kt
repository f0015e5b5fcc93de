package app.solvedor.pinzona.data

import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.mikrotik.Remoto
import app.solvedor.pinzona.mikrotik.RouterOsApi
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.nube.NubeSuplente
import stubs.remoto.RemotoSuplente
import stubs.router.RouterFalso

/** Acceso remoto contra el router de prueba, la nube suplente y el servidor de acceso remoto suplente. */
class RemotoTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own cloud, router and
     * remote stubs, all stopped in parar.
     */
    private val dir = Files.createTempDirectory("remoto").toFile()
    private val nube = NubeSuplente.paraPruebas(dir)
    private val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))
    private val remoto = RemotoSuplente(InetSocketAddress("127.0.0.1", router.puerto), File(dir, "datos.json"), File(dir, "remoto.json")).arrancar()
    private val cfg = RouterConfig("Casa", "127.0.0.1", router.puerto, "admin", "pinzona123")

    init {
        // Set here, before any test code runs, so the app reaches the stub remote server and uses
        // its pin.
        System.setProperty("pz.remoto", "127.0.0.1:${remoto.puerto}")
        System.setProperty("pz.remotoPin", remoto.pin)
    }

    @AfterEach fun parar() {
        runBlocking { Nube.salirLocal() }
        Rt.olvidarRouters(); remoto.parar(); router.parar(); nube.parar()
    }

    /** Entra a una cuenta nueva (Básica), elige el router y, con [pro], la nube pasa la cuenta a Pro y activa el acceso. */
    private fun entrar(pro: Boolean = true): String = runBlocking {
        Nube.registro("Ana", "", "", "ana@correo.example", "clave123")
        // The code is the last word of the latest log line that contains "código".
        Nube.verificar("ana@correo.example", nube.registro.last { "código" in it }.substringAfterLast(' '))
        Rt.guardarCfg(cfg)
        // Without Pro nothing is activated and the returned IP is empty.
        if (pro) { nube.ponerPlan("pro"); Nube.refrescar(); Rt.activarRemoto() } else ""
    }

    private fun enRouter(menu: String, q: String) = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use {
        it.comando("$menu/print", consulta = listOf(q))
    }

    @Test
    fun `activar pide Pro y deja tunel en el router, la config y la nube`() {
        entrar(pro = false)
        val e = assertThrows<Exception> { runBlocking { Rt.activarRemoto() } }
        assertEquals("El acceso remoto es de PinZona Pro. Actívalo en Más → Planes.", e.message)
        // A refused activation must leave no WireGuard interface on the router.
        assertTrue(enRouter("/interface/wireguard", "name=pz-remoto").isEmpty())

        nube.ponerPlan("pro")
        runBlocking { Nube.refrescar() }
        val ip = runBlocking { Rt.activarRemoto() }
        assertTrue(ip.startsWith("10.88."), ip)
        assertEquals(ip, Rt.cfg?.tunel)
        assertEquals("$ip/16", enRouter("/ip/address", "interface=pz-remoto").single()["address"])
        assertEquals("127.0.0.1", enRouter("/interface/wireguard/peers", "interface=pz-remoto").single()["endpoint-address"])
        // The firewall rule only admits traffic from the server side, 10.88.0.1.
        assertEquals("10.88.0.1", enRouter("/ip/firewall/filter", "comment=PinZona: acceso remoto").single()["src-address"])
        assertEquals(ip, runBlocking { Nube.routers() }.single().tunel)
    }

    @Test
    fun `contacto da segundos y deja el motivo cuando el servidor no conoce el tunel`() {
        entrar()
        // Right after activation the last contact is 0 seconds ago; a tunnel the server does not
        // know gives null and a reason in errorRemoto.
        assertEquals(0, runBlocking { Rt.contactoRemoto() })
        Rt.guardarCfg(Rt.cfg!!.copy(tunel = "10.88.9.9"))
        assertNull(runBlocking { Rt.contactoRemoto() })
        assertTrue(Rt.errorRemoto!!.startsWith("Ese router no tiene acceso remoto en tu cuenta"), Rt.errorRemoto)
    }

    @Test
    fun `sin su direccion local el router se abre por el tunel y su puerta abre y cierra`() {
        val ip = entrar()
        // Binds a free port and closes it at once, so the local address refuses the connection and
        // abrirApi has to go through the tunnel.
        val cerrado = ServerSocket(0).use { it.localPort }
        Rt.abrirApi(cfg.copy(puerto = cerrado, tunel = ip)).use { api ->
            assertTrue(Rt.porRemoto)
            assertEquals("ZonaWiFi-Centro", api.comando("/system/identity/print").single()["name"])
        }
        val p = runBlocking { Rt.puerta("abrir", 60) }
        assertTrue(p.abierta && !p.siempre && p.winbox > 0, p.toString())
        assertTrue(!runBlocking { Rt.puerta("cerrar", 0) }.abierta)
    }

    @Test
    fun `desactivar limpia el router, quita el tunel del servidor y guarda sin tunel`() {
        val ip = entrar()
        runBlocking { Rt.desactivarRemoto() }
        assertEquals("", Rt.cfg?.tunel)
        assertTrue(enRouter("/interface/wireguard", "name=pz-remoto").isEmpty())
        assertTrue(enRouter("/ip/firewall/filter", "comment=PinZona: acceso remoto").isEmpty())
        // After deactivation the server no longer knows the tunnel, so asking for its last contact
        // fails.
        assertThrows<Exception> { Remoto.ultimoContacto(Nube.tokenActual, ip) }
        assertEquals("", runBlocking { Nube.routers() }.single().tunel)
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }
    }
}
