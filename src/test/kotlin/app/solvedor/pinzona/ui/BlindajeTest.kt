package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.arrancarApp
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

/** Blindaje desde Caja contra el router de prueba: revisar, arreglar uno y deshacer, cada vez con el router cambiado. */
class BlindajeTest {
    /**
     * The stub's own data starts with Telnet and FTP enabled, which the checks below expect.
     */
    private val router = RouterFalso.iniciar()
    /**
     * Forgets the saved router so the next test's config does not add to this one.
     */
    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }
    private fun api() = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    /**
     * Returns the disabled flag of Telnet and FTP in the router's order, hence lists of two
     * values.
     */
    private fun apagados() = api().use { a -> a.comando("/ip/service/print").filter { it["name"] in setOf("telnet", "ftp") }.map { it["disabled"] } }

    private fun pantalla(desdeCaja: Boolean = false, f: (Escena) -> Unit) {
        // Saves the stub as the current router so the screen connects to it.
        Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZBLINDAJE"))
        sinCuentaDebug = true
        Nav.actual = Pantalla.Caja
        // desdeCaja goes through App and the Caja button; otherwise the Blindaje screen is drawn
        // on its own.
        Escena(alto = 2000) { if (desdeCaja) App() else PantallaBlindaje() }.use { e ->
            if (desdeCaja) e.tocar("Blindaje")
            f(e)
        }
    }

    @Test
    fun `desde Caja revisa, lo más grave primero, y revisa otra vez`() = pantalla(desdeCaja = true) { e ->
        val t = e.esperar { "Servicios viejos prendidos: TELNET, FTP" in it }
        // The speed test finding has to be listed before "cerrado a internet", so findings are
        // sorted with the most serious first.
        assertTrue(t.indexOf("Prueba de velocidad del router abierta") < t.indexOf("El router está cerrado a internet"), "$t")
        // Changes the router behind the screen's back; only "Revisar otra vez" picks the change
        // up.
        api().use { it.comando("/ip/socks/set", mapOf("enabled" to "yes")) }
        e.tocar("Revisar otra vez")
        e.esperar { "SOCKS encendido" in it }
    }

    @Test
    fun `arregla un hallazgo y lo deshace`() = pantalla { e ->
        e.esperar { "Servicios viejos prendidos: TELNET, FTP" in it }
        e.tocar("Apagar TELNET y FTP")
        e.esperar { "Arreglado: Servicios viejos prendidos: TELNET, FTP" in it && "Telnet y FTP apagados" in it }
        assertEquals(listOf("true", "true"), apagados())
        e.tocar("Deshacer todo lo que hizo PinZona")
        e.esperar { "Se deshizo el blindaje." in it && "Servicios viejos prendidos: TELNET, FTP" in it }
        assertEquals(listOf("false", "false"), apagados())
        // After undoing, nothing is left to undo.
        assertTrue(!Rt.hayDeshacer())
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            // Starts the app once for the whole class.
            arrancarApp()
        }
    }
}
