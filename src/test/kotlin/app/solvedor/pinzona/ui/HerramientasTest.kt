package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** Herramientas del router contra el router de prueba: cada trabajo cambia el router y se ve en pantalla. */
class HerramientasTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own fake router. It is
     * stopped and the routers forgotten after each one.
     */
    private val router = RouterFalso.iniciar()
    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }

    /** Las filas de [menu] en el router de prueba. */
    private fun ver(menu: String, vararg q: String) =
        RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use { it.comando("$menu/print", consulta = q.toList()) }
    /**
     * single() fails unless exactly one row matches.
     */
    private fun perfil() = ver("/ip/hotspot/profile", "name=hsprof1").single()
    private fun wifi1() = ver("/interface/wifi", "name=wifi1").single()

    private fun pantalla(f: (Escena) -> Unit) {
        Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZHERR"))
        // A tall scene so every card gets drawn. The free-pass card appears only once the router
        // state has been read.
        Escena(alto = 5000) { PantallaHerramientas() }.use { e -> e.esperar { "Equipos con paso libre" in it }; f(e) }
    }

    /** Abre la lista que muestra [actual], escoge [opcion] y espera a que la lista se cierre. */
    private fun Escena.elegir(actual: String, opcion: String) {
        // A few frames so the list is open before tapping.
        tocar(actual); repeat(3) { cuadro() }
        // While the list is still open, the option shows both in the field and in the list. One
        // match means it has closed.
        tocar(opcion); esperar { l -> l.count { it == opcion } == 1 }
    }

    @Test
    fun `desde Caja lee el estado y Actualizar lo lee otra vez`() {
        Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZHERR"))
        // Skips the account cards so App goes straight to the Caja screen.
        sinCuentaDebug = true
        Nav.actual = Pantalla.Caja
        Escena(alto = 5000) { App() }.use { e ->
            e.tocar("Herramientas del router")
            val t = e.esperar { "wifi.zona" in it }
            assertTrue("ZonaWiFi" in t && "D8:BB:C1:22:7F:03 · PC de la caja" in t, "$t")
            RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use {
                // Changed outside the app, so only a new read by Actualizar can show it.
                it.comando("/ip/hotspot/profile/set", mapOf(".id" to perfil()[".id"]!!, "dns-name" to "otra.zona"))
            }
            e.tocar("Actualizar")
            e.esperar { "otra.zona" in it }
        }
    }

    @Test
    fun `apagar el hotspot pide confirmación y prenderlo lo devuelve`() = pantalla { e ->
        e.cambiar("Hotspot (fichas)")
        e.tocar("Apagar hotspot")
        e.esperar { "Hotspot apagado: todos navegan sin ficha. Préndelo aquí cuando quieras." in it }
        assertEquals("true", ver("/ip/hotspot").single()["disabled"])
        // Turning the hotspot off also sets the flag and a scheduler entry. Turning it back on
        // must clear both.
        assertTrue(Rt.hotspotApagado && ver("/system/scheduler", "name=pz-hotspot-apagado").size == 1)
        e.cambiar("Hotspot (fichas)")
        e.esperar { "Hotspot prendido: otra vez hace falta ficha para navegar." in it }
        assertEquals("false", ver("/ip/hotspot").single()["disabled"])
        assertTrue(!Rt.hotspotApagado && ver("/system/scheduler").isEmpty())
    }

    @Test
    fun `prueba gratis prendida, con sus minutos, y apagada`() = pantalla { e ->
        e.cambiar("Prueba gratis")
        e.esperar { "Prueba gratis activada." in it }
        // Turning the trial on adds trial to login-by, with 30m by default.
        assertEquals("cookie,http-chap,http-pap,mac-cookie,trial" to "30m", perfil().let { it["login-by"] to it["trial-uptime-limit"] })
        e.escribir("Minutos de prueba", "45")
        e.tocar("Guardar minutos")
        e.esperar { "Prueba de 45 minutos." in it }
        assertEquals("45m", perfil()["trial-uptime-limit"])
        e.cambiar("Prueba gratis")
        e.esperar { "Prueba gratis apagada." in it }
        assertEquals("cookie,http-chap,http-pap,mac-cookie", perfil()["login-by"])
    }

    @Test
    fun `no compartir la ficha pone y quita la regla TTL 1`() = pantalla { e ->
        e.cambiar("No compartir la ficha")
        e.esperar { "Listo: no se puede compartir." in it }
        // One mangle rule on bridge that sets TTL to 1.
        assertEquals("bridge set:1", ver("/ip/firewall/mangle").single().let { "${it["out-interface"]} ${it["new-ttl"]}" })
        e.cambiar("No compartir la ficha")
        e.esperar { "Se puede compartir otra vez." in it }
        assertTrue(ver("/ip/firewall/mangle").isEmpty())
    }

    @Test
    fun `la dirección del portal`() = pantalla { e ->
        e.escribir("Dirección del portal", " Login.WiFi")
        e.tocar("Guardar")
        e.esperar { "Dirección del portal: login.wifi" in it }
        assertEquals("login.wifi", perfil()["dns-name"])
    }

    @Test
    fun `una red WiFi se apaga y se prende`() = pantalla { e ->
        e.cambiar("wifi1 · ap 5ghz-ax")
        e.esperar { "wifi1 · ap 5ghz-ax · apagada" in it }
        assertEquals("true", wifi1()["disabled"])
        e.cambiar("wifi1 · ap 5ghz-ax · apagada")
        e.esperar { "Red prendida." in it }
        assertEquals("false", wifi1()["disabled"])
    }

    @Test
    fun `nombre y clave de una red, y la clave vacía la deja abierta`() = pantalla { e ->
        e.tocar("Cambiar nombre o clave")
        e.escribir("Nombre de la red", "Zona Centro")
        e.escribir("Clave (vacía = abierta, mínimo 8)", "clave123")
        e.tocar("Guardar red")
        e.esperar { "Zona Centro" in it }
        assertEquals(listOf("Zona Centro", "wpa2-psk,wpa3-psk", "clave123"),
            wifi1().let { listOf(it["configuration.ssid"], it["security.authentication-types"], it["security.passphrase"]) })
        e.tocar("Cambiar nombre o clave")
        // The key field is left untouched this time. The test expects the save to clear the
        // authentication types, leaving the network open.
        e.tocar("Guardar red")
        e.esperar { wifi1()["security.authentication-types"] == "" }
    }

    @Test
    fun `el horario del WiFi se pone y se quita`() = pantalla { e ->
        e.escribir("Apagar a las", "23:00:00")
        e.escribir("Prender a las", "07:00:00")
        e.tocar("Guardar horario")
        e.esperar { "Se apaga a las 23:00:00 y se prende a las 07:00:00." in it }
        assertEquals(listOf("pz-horario-apagar", "pz-horario-prender"), ver("/system/scheduler").map { it["name"] })
        // The schedule also adds a drop rule, found by its exact comment.
        assertEquals("drop", ver("/ip/firewall/filter", "comment=PinZona: horario del WiFi (corte)").single()["action"])
        e.tocar("Quitar horario")
        e.esperar { "Sin horario: el WiFi está siempre prendido." in it }
        assertTrue(ver("/system/scheduler").isEmpty())
    }

    @Test
    fun `equipos libres por MAC y por IP, y quitar uno quita también su cola`() = pantalla { e ->
        RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use {
            // A queue named after the caja PC's MAC without colons. Removing that PC must remove
            // this queue too.
            it.agregar("/queue/simple/add", mapOf("name" to "pz-libre-D8BBC1227F03", "target" to "192.168.88.40/32"))
        }
        // The dash form must be saved as upper case with colons.
        e.escribir("MAC o IP", "aa-bb-cc-dd-ee-01")
        e.escribir("Nota", "Cámara")
        e.tocar("Agregar")
        e.esperar { "AA:BB:CC:DD:EE:01 · Cámara" in it }
        e.escribir("MAC o IP", "192.168.88.50")
        e.tocar("Agregar")
        e.esperar { "192.168.88.50 · Equipo libre (PinZona)" in it }
        e.tocarTras("D8:BB:C1:22:7F:03 · PC de la caja")
        e.esperar { "Quitado." in it && ver("/queue/simple").isEmpty() }
        // Rows with a MAC show it, and IP rows show their address. The caja PC is no longer
        // listed.
        assertEquals(listOf("AA:BB:CC:DD:EE:01", "192.168.88.50"), ver("/ip/hotspot/ip-binding").map { it["mac-address"] ?: it["address"] })
    }

    @Test
    fun `la hora a mano, por internet y la zona`() = pantalla { e ->
        e.escribir("Fecha", "2030-01-02")
        e.escribir("Hora", "10:20:30")
        e.tocar("Ponerla a mano")
        // Only the minute's tens digit is checked, so a few seconds of drift still pass.
        e.esperar { l -> l.any { it.startsWith("2030-01-02 10:2") } }
        e.tocar("Hora por internet")
        e.esperar { l -> l.any { it.endsWith("hora por internet: sí") } }
        assertEquals("time.cloudflare.com,pool.ntp.org", ver("/system/ntp/client").single()["servers"])
        e.elegir("Venezuela (America/Caracas)", "Colombia (America/Bogota)")
        e.tocar("Poner esta zona")
        e.esperar { "Zona Colombia (America/Bogota), con hora por internet." in it }
        assertEquals("America/Bogota", ver("/system/clock").single()["time-zone-name"])
    }

    @Test
    fun `el puerto de la expansora se marca y se desmarca`() = pantalla { e ->
        e.elegir("ether5", "ether3")
        e.tocar("Grandstream")
        e.tocar("Marcar el puerto")
        e.esperar { "ether3 · Grandstream" in it }
        assertEquals("PinZona: expansora (Grandstream)", ver("/interface/ethernet", "name=ether3").single()["comment"])
        e.tocar("Quitar la marca")
        e.esperar { "ether3 · Grandstream" !in it }
        assertEquals("", ver("/interface/ethernet", "name=ether3").single()["comment"])
    }

    /**
     * The version check and the speed test need the cloud stub. It is stopped even if the test
     * fails.
     */
    private fun conNube(f: () -> Unit) {
        val nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
        try { f() } finally { nube.parar() }
    }

    @Test
    fun `RouterOS nuevo se busca con el admin, se instala y luego el firmware`() = conNube {
        pantalla { e ->
            e.tocar("Buscar versión nueva")
            e.escribir("Clave", "pinzona123")
            e.cambiar("Guardarla en PinZona (cifrada)")
            e.tocar("Continuar")
            e.esperar { "Hay RouterOS 7.19.4 (tienes 7.16.2)." in it }
            e.tocar("Instalar RouterOS 7.19.4")
            e.esperar { l -> l.any { it.startsWith("El router está bajando la versión nueva") } }
            assertEquals("7.19.4 (stable)", ver("/system/resource").single()["version"])
            e.tocar("Buscar versión nueva")
            e.esperar { "RouterOS está al día (7.19.4)." in it }
            e.tocar("Actualizar firmware 7.19.4")
            e.esperar { "Firmware actualizado. El router se está reiniciando (1-2 minutos)." in it }
            assertEquals("7.19.4", ver("/system/routerboard").single()["current-firmware"])
        }
    }

    @Test
    fun `reiniciar el router con la clave del admin`() = pantalla { e ->
        e.tocar("Reiniciar")
        e.escribir("Clave", "pinzona123")
        e.tocar("Continuar")
        e.esperar { "El router se está reiniciando (1-2 minutos sin internet)." in it }
        assertTrue(ver("/log").any { "rebooted" in it["message"].orEmpty() })
    }

    @Test
    fun `prueba de velocidad`() = conNube {
        pantalla { e ->
            e.tocar("Medir")
            // Longer wait, since the measurement takes a while.
            e.esperar(30_000) { l -> l.any { Regex("Bajada en esta PC: [0-9.,]+ Mbps · internet: 2\\d.*, pérdida 0 % · antena: no responde").matches(it) } }
        }
    }

    @Test
    fun `redes vecinas fuera de Windows`() = pantalla { e ->
        e.tocar("Buscar redes")
        e.esperar { "No se oyó ninguna red (se buscan con el WiFi de una PC con Windows)." in it }
    }

    companion object {
        /**
         * The app is started once for the whole class.
         */
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }
    }
}
