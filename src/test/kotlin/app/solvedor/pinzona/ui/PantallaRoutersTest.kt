/*
 * UI tests for the Routers screen and the panel for all routers. They drive an Escena by tapping
 * and typing visible labels, and check the app's global state in Rt, Nube and Nav. Two RouterFalso
 * instances that differ only in serial and identity, plus one NubeSuplente, start once for the
 * class and are shared by every test. The cloud session and the saved routers are wiped before and
 * after each test, so no test depends on the order they run in. Helpers register accounts, find a
 * port with no listener for unreachable routers, and fill in the add-router form.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Traspasos
import app.solvedor.pinzona.data.traspasosLlamar
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.json.JSONObject
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** Routers y Todos mis routers desde la app, contra dos routers de prueba (otro serial y nombre) y la nube suplente. */
class PantallaRoutersTest {
    /**
     * The servers are started once for the whole class, and every test reuses them.
     */
    companion object {
        lateinit var nube: NubeSuplente; lateinit var r1: RouterFalso; lateinit var r2: RouterFalso
        @BeforeAll @JvmStatic fun antes() {
            // Rt must be initialised before any test saves or reads routers.
            Rt.init(Sistema.ctx)
            nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
            r1 = RouterFalso.iniciar()
            val otro = File.createTempFile("router", ".json").apply {
                // The second router is a copy of the same data with a different serial and
                // identity name, so the app treats it as a separate device.
                writeText(File("stubs/router/router.json").readText().replace("HE8091XK2PQ", "HE80SEGUNDO").replace("ZonaWiFi-Centro", "ZonaWiFi-Norte"))
            }
            r2 = RouterFalso.iniciar(datos = otro)
        }
        @AfterAll @JvmStatic fun fin() { r1.parar(); r2.parar(); nube.parar() }
    }

    /**
     * Runs both before and after each test. It signs out of the cloud, forgets the local routers
     * and sets sinCuentaDebug, so no session or router list carries over between tests.
     */
    @BeforeEach @AfterEach fun limpio() { runBlocking { Nube.salir() }; Rt.olvidarRouters(); sinCuentaDebug = true }

    private fun cuenta(correo: String, nombre: String = "Ana") = runBlocking {
        Nube.registro(nombre, "$nombre WiFi", "+58 4141234567", correo, "clave123")
        // The verification code is the last six characters of the newest email line that the cloud
        // server logged for this address.
        Nube.verificar(correo, nube.registro.last { it.startsWith("CORREO a $correo:") }.takeLast(6))
    }
    private fun enLaNube() = runBlocking { Nube.routers() }
    /**
     * Binds port 0 to get a free port and closes it at once, so nothing is listening there.
     */
    private fun libre() = ServerSocket(0).use { it.localPort }
    private fun api(r: RouterFalso) = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", r.puerto)
    /**
     * The default key is the test routers' admin key.
     */
    private fun Escena.agregar(puerto: Int, clave: String = "pinzona123") {
        tocar("Agregar router"); escribir("Dirección (IP)", "127.0.0.1"); escribir("Puerto", "$puerto"); escribir("Clave", clave); tocar("Conectar")
    }
    private fun List<String>.empieza(t: String) = any { it.startsWith(t) }

    @Test
    fun agregarDosRoutersLosHomologaYElDetalleMuestraElEnUso() {
        Nav.actual = Pantalla.Inicio
        Escena(1240, 1800) { App() }.use { e ->
            e.tocar("Routers")
            e.agregar(r1.puerto); e.esperar { it.empieza("Listo: ZonaWiFi-Centro quedó conectado.") }
            // The second router's message must also show its RouterOS version.
            e.agregar(r2.puerto); e.esperar { it.empieza("Listo: ZonaWiFi-Norte quedó conectado.") && "RouterOS 7.16.2 (stable)" in it }
            // Rt.routers keeps the routers in the order they were added.
            assertEquals(listOf("HE8091XK2PQ", "HE80SEGUNDO"), Rt.routers.map { it.serial })
            // Trabaja con su propio usuario limitado, que quedó en el router (la clave del admin no se guarda).
            val c = Rt.cfg!!
            assertTrue(c.usuario.startsWith("pz-") && c.admin.isEmpty())
            // After the second router is added, the current config's pz- user exists on that
            // router in the pinzona group.
            assertEquals("pinzona", api(r2).use { a -> a.comando("/user/print", consulta = listOf("name=${c.usuario}")).single()["group"] })
            e.tocar("Usar")
            // Choosing the first router makes it current. The detail view shows both the
            // prettified model name and the raw model string.
            e.esperar { Rt.cfg?.serial == "HE8091XK2PQ" && "ZonaWiFi-Centro" in it && "hAP ax²" in it && "Modelo: hAP ax^2" in it }
        }
    }

    @Test
    fun claveMalaYPuertoSinRouterDanUnMensajeClaro() = Escena(1240, 1600) { PantallaRouters() }.use { e ->
        e.agregar(r1.puerto, "mala"); e.esperar { "El usuario o la clave del router no son correctos." in it }
        // With no router listening on the port, the app still gives the message about the API not
        // letting it in.
        e.escribir("Puerto", "${libre()}"); e.escribir("Clave", "pinzona123"); e.tocar("Conectar")
        e.esperar { it.empieza("El router responde pero no deja entrar a la API.") }
        // Neither failed attempt may leave a router saved.
        assertTrue(Rt.routers.isEmpty())
    }

    @Test
    fun conCuentaAgregarLoSubeElNombreSeGuardaYOlvidarLoBorra() {
        cuenta("sube@pz.test")
        Escena(1240, 1800) { PantallaRouters() }.use { e ->
            e.agregar(r1.puerto); e.esperar { it.empieza("Listo:") }
            // Polls until the signed-in account's cloud list holds exactly one router with the pz-
            // user.
            e.esperar { enLaNube().singleOrNull()?.usuario?.startsWith("pz-") == true }
            e.escribir("Nombre", "Casa"); e.tocar("Cambiar nombre"); e.esperar { "Nombre guardado." in it }
            assertEquals("Casa", enLaNube().single().nombre)
            // The second tap confirms the forget dialog.
            e.tocar("Olvidar este router"); e.tocar("Olvidar"); e.esperar { "Olvidaste Casa." in it }
        }
        // Forgetting removes the router both locally and from the cloud.
        assertTrue(Rt.routers.isEmpty() && enLaNube().isEmpty())
    }

    @Test
    fun unRouterDeLaCuentaSeConectaDesdeLaLista() {
        cuenta("lista@pz.test")
        // The router exists only in the cloud account. It has no local config yet.
        runBlocking { Nube.guardarRouter("Casa", "127.0.0.1", "hAP ax^2", "7.16.2", "HE8091XK2PQ", "ZonaWiFi-Centro", r1.puerto) }
        Escena(1240, 1600) { PantallaRouters() }.use { e ->
            e.esperar { "hAP ax² · 127.0.0.1" in it }
            // The first Conectar opens the key field and the second one submits it.
            e.tocar("Conectar"); e.escribir("Clave", "pinzona123"); e.tocar("Conectar")
            e.esperar { it.empieza("Listo: Casa quedó conectado.") }
        }
        assertEquals(r1.puerto to "HE8091XK2PQ", Rt.cfg?.let { it.puerto to it.serial })
        // Once connected, no cloud-only entry is left pending.
        assertTrue(Rt.enLaNube.isEmpty())
    }

    @Test
    fun pasarUnRouterAOtraCuentaCancelarRechazarYAceptar() {
        // Beto's account is created first and then signed out, so Ana stays signed in as the
        // sender.
        cuenta("beto@pz.test", "Beto"); runBlocking { Nube.salir() }
        cuenta("ana@pz.test")
        Rt.guardarCfg(RouterConfig("Centro", "127.0.0.1", r1.puerto, "admin", "pinzona123", serial = "HE8091XK2PQ"))
        Escena(1240, 1800) { PantallaRouters() }.use { e ->
            e.escribir("Correo o teléfono de la otra cuenta", "beto@pz.test")
            e.tocar("Revisar cuenta"); e.esperar { "Es la cuenta de Beto (Beto WiFi)." in it }
            e.tocar("Pasar Centro"); e.esperar { "Listo. Beto tiene que aceptar el router." in it && "Cancelar traspaso" in it }
            e.tocar("Cancelar traspaso"); e.esperar { "Cancelaste el traspaso." in it && "Cancelar traspaso" !in it }
            e.tocar("Pasar Centro"); e.esperar { "Cancelar traspaso" in it }
            // Passing the same router again creates a second pending transfer, so two cancel
            // buttons appear.
            e.tocar("Pasar Centro"); e.esperar { l -> l.count { it == "Cancelar traspaso" } == 2 }
        }
        runBlocking { Nube.salir(); Nube.entrar("beto@pz.test", "clave123") }
        Escena(1240, 1800) { PantallaRouters() }.use { e ->
            e.esperar { l -> l.count { it == "Aceptar" } == 2 }
            // Beto rejects one of the two transfers and accepts the other, and the router ends up
            // in his local list.
            e.tocar("Rechazar"); e.esperar { "Rechazaste el router." in it }
            e.tocar("Aceptar"); e.esperar { "Listo: el router ya está en tu cuenta." in it }
            e.esperar { Rt.routers.any { it.serial == "HE8091XK2PQ" } }
        }
        assertEquals(listOf("HE8091XK2PQ"), enLaNube().map { it.serial })
    }

    @Test
    fun unTraspasoSinConexionDaLaFallaDeTraspasos() {
        val antes = Traspasos.base
        // Traspasos.base is global, so it is pointed at a port with nothing listening and restored
        // in finally.
        Traspasos.base = "http://127.0.0.1:${libre()}/"
        try {
            assertEquals("Sin conexión con PinZona. Revisa tu internet.",
                assertThrows<Traspasos.Falla> { traspasosLlamar("traspaso_ver", JSONObject()) }.message)
        } finally { Traspasos.base = antes }
    }

    @Test
    fun elPanelLeeTodosLosRoutersALaVezYSeActualiza() {
        // Adds a hotspot user whose comment carries a price and today's date, which the panel
        // counts as a sale made today.
        fun vender(r: RouterFalso, n: String, usd: Double) = api(r).use {
            it.comando("/ip/hotspot/user/add", mapOf("name" to n, "profile" to "1 Hora", "uptime" to "5m", "comment" to "PZ|usd=$usd|creada=${LocalDate.now()} 09:00"))
        }
        vender(r2, "HOY1", 1.5)
        Rt.guardarCfg(RouterConfig("Centro", "127.0.0.1", r1.puerto, "admin", "pinzona123", serial = "HE8091XK2PQ"))
        Rt.guardarCfg(RouterConfig("Norte", "127.0.0.1", r2.puerto, "admin", "pinzona123", serial = "HE80SEGUNDO"))
        // A third router on a free port with a bad key, so it cannot be reached.
        Rt.guardarCfg(RouterConfig("Apagado", "127.0.0.1", libre(), "admin", "x", serial = "CAIDO"))
        val conectados = api(r1).use { it.comando("/ip/hotspot/active/print").size }
        Nav.actual = Pantalla.Inicio
        Escena(1240, 1600) { App() }.use { e ->
            e.tocar("Todos mis routers")
            val l = e.esperar { "2 de 3" in it }
            // Both test routers report r1's active count. Only the second router has a sale at
            // this point.
            assertTrue(l.empieza("$conectados conectados · 0 vendidas hoy") && l.empieza("$conectados conectados · 1 vendidas hoy"), "$l")
            // The unreachable router gets its own message, and the combined count of connected
            // users is twice that of one router.
            assertTrue("127.0.0.1 responde pero la API está apagada." in l && "${2 * conectados}" in l, "$l")
            vender(r1, "HOY2", 2.0)
            // After the refresh, the total of 1.5 plus 2.0 gives 3.5 USD. Only the part of the
            // formatted amount before " · " is compared.
            e.tocar("Actualizar"); e.esperar { Dinero.texto(3.5, Divisa.USD).substringBefore(" · ") in it }
        }
    }
}
