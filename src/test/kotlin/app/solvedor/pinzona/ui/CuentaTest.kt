package app.solvedor.pinzona.ui

import android.content.Context
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.datosDePrueba
import app.solvedor.pinzona.sinCuentaDebug
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import stubs.nube.NubeSuplente

/** La tarjeta de entrada y la de la cuenta, desde el arranque de la app, contra la nube suplente. */
class CuentaTest {
    /**
     * One cloud stub serves every test in this class, so its log keeps the mails and sign-ups of
     * earlier tests. It is stopped only after the last test.
     */
    companion object {
        lateinit var nube: NubeSuplente
        @BeforeAll @JvmStatic fun antes() { nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile()) }
        @AfterAll @JvmStatic fun fin() = nube.parar()
    }

    /** Arranca la app como Main (Rt.init lee la sesión guardada), con sus datos en [dir]. */
    private fun arrancar(dir: File = Files.createTempDirectory("pc").toFile()): File {
        datosDePrueba()
        // With sinCuentaDebug off, the app shows the account cards. Rt.init reads the saved
        // session from dir, so a new directory starts without it, and passing an old one back
        // restarts on the same data.
        sinCuentaDebug = false; Rt.init(Context(dir)); return dir
    }
    /** El código que la nube "mandó por correo" (su registro) a [correo]. */
    private fun codigo(correo: String) = nube.registro.last { it.startsWith("CORREO a $correo:") }.takeLast(6)
    /**
     * Creates and verifies the account on its own directory. The tests call arrancar() again
     * afterwards, so the app opens on a new one.
     */
    private fun cuenta(correo: String, clave: String = "clave123") = runBlocking {
        arrancar(); Nube.registro("Ana", "Ana WiFi", "+58 4141234567", correo, clave)
        Nube.verificar(correo, codigo(correo))
    }
    private fun Escena.entrar(correo: String, clave: String) { escribir("Correo", correo); escribir("Clave", clave); tocar("Entrar") }
    private fun Escena.esperarMenu() = esperar { "Hotspot" in it }

    @Test
    fun crearCuentaConElCodigoDelCorreoDejaAdentro() {
        arrancar()
        Escena { App() }.use { e ->
            e.tocar("Crear cuenta")
            e.escribir("Nombre", "Ana"); e.escribir("Teléfono (ej. +58 4141234567)", "+58 4141234567")
            e.escribir("Correo", "nueva@pz.test"); e.escribir("Clave", "clave123")
            // The first tap opens the form and this second one sends it.
            e.tocar("Crear cuenta")
            e.esperar { "Revisa tu correo" in it }
            e.escribir("Código", codigo("nueva@pz.test")); e.tocar("Verificar")
            e.esperarMenu()
            assertEquals("nueva@pz.test", Nube.cuenta?.correo)
        }
    }

    @Test
    fun salirDeLaCuentaYEntrarOtraVez() {
        cuenta("sale@pz.test"); arrancar()
        Escena { App() }.use { e ->
            Escena { CuentaAjustes() }.use { c ->
                c.tocar("Ana"); c.tocar("Salir de la cuenta"); c.tocar("Salir")
                e.esperar { "Entra a PinZona" in it }
            }
            assertFalse(Nube.conSesion)
            e.entrar("sale@pz.test", "clave123"); e.esperarMenu()
        }
    }

    @Test
    fun claveMalaMuestraElErrorDelServidor() {
        cuenta("mala@pz.test"); arrancar()
        Escena { App() }.use { e ->
            e.entrar("mala@pz.test", "otra-clave"); e.esperar { "Correo o clave incorrectos." in it }
        }
    }

    @Test
    fun camposVaciosDanElMensajeDeLaApp() {
        arrancar()
        // The stub log is shared, so only sign-ups made after this count are compared.
        val altas = nube.registro.count { it.startsWith("registro ->") }
        Escena { App() }.use { e ->
            e.tocar("Entrar"); e.esperar { "Escribe tu correo y tu clave." in it }
            // Sin el + del país el teléfono no vale, y no se crea la cuenta.
            e.tocar("Crear cuenta"); e.escribir("Nombre", "Ana"); e.escribir("Teléfono (ej. +58 4141234567)", "4141234567")
            e.tocar("Crear cuenta"); e.esperar { "Escribe el teléfono con el código de país (ej. +58 4141234567)." in it }
        }
        assertEquals(altas, nube.registro.count { it.startsWith("registro ->") })
    }

    @Test
    fun olvideLaClaveCodigoYClaveNueva() {
        cuenta("olvido@pz.test"); arrancar()
        Escena { App() }.use { e ->
            e.tocar("Olvidé mi clave"); e.escribir("Correo", "olvido@pz.test"); e.tocar("Enviar código")
            e.esperar { "Te mandamos un código nuevo a olvido@pz.test." in it }
            e.escribir("Código", codigo("olvido@pz.test")); e.escribir("Clave nueva", "nueva456"); e.tocar("Cambiar clave")
            e.esperarMenu()
        }
        // The new key must give a session again after logging out.
        runBlocking { Nube.salir(); assertFalse(Nube.entrar("olvido@pz.test", "nueva456")) }
        assertTrue(Nube.conSesion)
    }

    @Test
    fun reenviarElCodigoDeLaCuentaNueva() {
        // Signed up but not verified, so logging in must ask for the code. The business name is
        // left empty.
        arrancar(); runBlocking { Nube.registro("Ana", "", "+58 4141234567", "reenvio@pz.test", "clave123") }
        val primero = nube.registro.count { it.startsWith("CORREO a reenvio@pz.test:") }
        Escena { App() }.use { e ->
            e.entrar("reenvio@pz.test", "clave123"); e.esperar { "Revisa tu correo" in it }
            e.tocar("Reenviar código"); e.esperar { "Te mandamos un código nuevo a reenvio@pz.test." in it }
            // Two more mails than right after sign-up: since then both the login and the resend
            // have run.
            assertEquals(primero + 2, nube.registro.count { it.startsWith("CORREO a reenvio@pz.test:") })
            // codigo reads the newest mail, so this is the resent code.
            e.escribir("Código", codigo("reenvio@pz.test")); e.tocar("Verificar"); e.esperarMenu()
        }
    }

    @Test
    fun laSesionSigueTrasReiniciar() {
        cuenta("sigue@pz.test")
        val dir = arrancar()
        runBlocking { Nube.entrar("sigue@pz.test", "clave123") }
        // Same directory, so the session saved by the login above must be read back.
        arrancar(dir)
        assertTrue(Nube.conSesion)
        Escena { App() }.use { it.esperarMenu() }
        runBlocking { Nube.refrescar() }
        assertEquals("sigue@pz.test", Nube.cuenta?.correo)
    }

    @Test
    fun laTarjetaDeLaCuentaMuestraElPlan() {
        cuenta("plan@pz.test")
        // No restart after cuenta, so the session from verifying is still active.
        Escena { CuentaAjustes() }.use { c ->
            assertTrue("Plan Básico" in c.textos())
            c.tocar("Ana"); c.esperar { "plan@pz.test · Ana WiFi" in it }
        }
    }

    @Test
    fun entrarRevisaMasterSinReiniciarYOlvideMiClaveEnOtraCuentaOlvidaLosRoutersDeLaAnterior() {
        cuenta("maestra@pz.test"); cuenta("otra@pz.test")
        // Starts logged out and with no routers, so the routers seen at the end come only from the
        // login.
        arrancar(); Nube.borrarSesion(); Rt.olvidarRouters()
        val revisiones = { nube.registro.toList().count { it.startsWith("master_pc ->") } }
        val antes = revisiones()
        // Opens on the menu whatever screen an earlier test left.
        Nav.actual = Pantalla.Inicio
        Escena { App() }.use { e ->
            e.entrar("maestra@pz.test", "clave123"); e.esperarMenu()
            e.tocar("Filtro de páginas"); e.esperar { "Filtro de páginas es de PinZona Master" in it }
            // Opening the Master tool must ask the cloud again without a restart.
            assertTrue(revisiones() > antes)
            // This router is saved while the first account is active. After recovering the other
            // account it must be gone.
            Rt.guardarCfg(RouterConfig("De Maestra", "127.0.0.1", 8728, "admin", "k", serial = "PZMAE"))
            runBlocking { Nube.salir() }; e.esperar { "Entra a PinZona" in it }
            e.tocar("Olvidé mi clave"); e.escribir("Correo", "otra@pz.test"); e.tocar("Enviar código")
            e.esperar { "Te mandamos un código nuevo a otra@pz.test." in it }
            e.escribir("Código", codigo("otra@pz.test")); e.escribir("Clave nueva", "nueva456"); e.tocar("Cambiar clave")
            e.esperarMenu()
        }
        assertEquals("otra@pz.test", Nube.cuenta?.correo)
        assertTrue(Rt.routers.none { it.serial == "PZMAE" })
    }

    @Test
    fun entrarTraeLosRoutersDeLaCuenta() {
        cuenta("routers@pz.test")
        runBlocking { Nube.guardarRouter("Casa", "127.0.0.1", "hAP", "7.16", "SER1", "Casa", 1, cred = mapOf("usuario" to "pz", "clave" to "k")) }
        arrancar()
        Escena { App() }.use { e ->
            e.entrar("routers@pz.test", "clave123"); e.esperarMenu()
            e.esperar { Rt.routers.any { it.nombre == "Casa" && it.serial == "SER1" } }
        }
    }
}
