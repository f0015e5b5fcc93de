package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.conRevisionMaster
import app.solvedor.pinzona.data.Alertas
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.masterPagado
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** Avisos del router desde la app, contra el router de prueba y la nube suplente (router guardado en la cuenta). */
class PantallaAlertasTest {
    companion object {
        lateinit var nube: NubeSuplente
        /**
         * Shared setup: an account verified under conRevisionMaster, with a router saved under the
         * same serial the tests configure.
         */
        @BeforeAll @JvmStatic fun antes() = runBlocking {
            Rt.init(Sistema.ctx)
            nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
            Nube.registro("Ana", "Ana WiFi", "+58 4141234567", "ana@avisos.test", "clave123")
            conRevisionMaster { Nube.verificar("ana@avisos.test", nube.registro.last { it.startsWith("CORREO a ana@avisos.test:") }.takeLast(6)) }
            Nube.guardarRouter("Centro", "127.0.0.1", "hAP ax^2", "7.16.2", "HE8091XK2PQ", "ZonaWiFi-Centro")
        }
        @AfterAll @JvmStatic fun fin() { runBlocking { Nube.salir() }; nube.parar() }
    }

    private val router = RouterFalso.iniciar()
    /**
     * One API connection per test. It is closed before the router stops.
     */
    private val api = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    @BeforeEach fun router() {
        masterPagado(); sinCuentaDebug = true
        // The key is the address and serial joined by "|". Setting it keeps the support question
        // from opening over the screen.
        Rt.prefs.edit().putBoolean("soporte_127.0.0.1|HE8091XK2PQ", false).apply()  // ya contestó la pregunta del soporte remoto de App
        Rt.guardarCfg(RouterConfig("Centro", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "HE8091XK2PQ"))
    }
    @AfterEach fun parar() { api.close(); Rt.olvidarRouters(); router.parar() }

    /**
     * Only names starting with pz- count. Other entries on the router are ignored.
     */
    private fun nombres(menu: String) = api.comando("$menu/print").mapNotNull { it["name"] }.filter { it.startsWith("pz-") }
    private fun fuente(n: String) = api.comando("/system/script/print", consulta = listOf("name=$n")).single()["source"]!!
    /** Una vigilancia como las que deja el balanceo. */
    private fun linea(n: Int, nombre: String) = api.agregar("/tool/netwatch/add", mapOf("host" to "10.$n.0.1",
        "comment" to "PinZona: balanceo $n vigilancia", "down-script" to ":log warning \"PinZona: se cayó $nombre\""))
    /** Lo que hace el router con /tool/fetch: la dirección que lleva su script y lo que añade. */
    private fun avisar(script: String, url: Regex, resto: String) =
        api.comando("/tool/fetch", mapOf("url" to url.find(fuente(script))!!.value + resto, "keep-result" to "no"))

    @Test
    fun `prende con opciones y el aviso de ficha activada, cambia y apaga, desde el menu`() {
        linea(1, "Starlink"); linea(2, "Internet 2")
        Nav.actual = Pantalla.Inicio
        Escena(alto = 2200) { App() }.use { e ->
            e.tocar("Avisos del router")
            e.esperar { "Vigila cada línea del balanceo: Starlink, Internet 2." in it && "Apagados" in it }
            e.cambiar("El router se reinició")
            e.tocar("Prender avisos")
            e.esperar { "Listo: el router te avisa al teléfono. Funciona aunque esta PC esté apagada." in it && "● Prendidos en Centro" in it }
            val s = fuente(Alertas.NOMBRE)
            // The script source holds the chosen options, the number of lines and each host with
            // its name.
            assertTrue("caida=true reinicio=false login=true lineas=2;" in s && "\"10.1.0.1\"=\"Starlink\"" in s, s)
            assertEquals(listOf("pz-alertas", "pz-aviso"), nombres("/system/scheduler"))
            assertTrue(api.comando("/system/scheduler/print").all { "test" in it["policy"].orEmpty() })
            // El token del aviso de ficha activada lo acepta la nube.
            avisar("pz-aviso", Regex("https://portal[^\"]*&u="), "PZ7788,")
            assertTrue(nube.registro.any { it.endsWith("fichas activadas en Centro: PZ7788") })
            e.cambiar("El router se reinició")
            e.tocar("Guardar avisos")
            e.esperar { l -> l.any { it.startsWith("Listo: el router") } }
            assertTrue("reinicio=true" in fuente(Alertas.NOMBRE))
            // Turning on the restart option adds pz-alertas-inicio.
            assertEquals(setOf("pz-alertas", "pz-alertas-inicio", "pz-aviso"), nombres("/system/scheduler").toSet())
            e.tocar("Apagar avisos")
            e.esperar { "Avisos apagados en este router." in it && "Apagados" in it }
            // Turning alerts off must remove every pz- scheduler entry and script.
            assertEquals(emptyList(), nombres("/system/scheduler") + nombres("/system/script"))
        }
    }

    @Test
    fun `lee lo que tiene el router y avisa si cambio el balanceo`() {
        linea(1, "Starlink")
        // Installed straight on the router with a 32-character token, so the screen must read
        // these options back.
        Alertas.instalar(api, "x".repeat(32), Alertas.Opciones(caida = true, reinicio = true, login = false))
        Escena(alto = 2200) { PantallaAlertas() }.use { e ->
            e.esperar { "● Prendidos en Centro" in it && "Guardar avisos" in it && "Vigila cada línea del balanceo: Starlink." in it }
            // A line added after installing makes the saved line count out of date.
            linea(2, "Internet 2")
            e.tocar("Actualizar")
            e.esperar { l -> l.any { it.startsWith("Cambiaste el balanceo después de prender los avisos.") } }
            // Al guardar van las opciones leídas (sin login) y las dos líneas.
            e.tocar("Guardar avisos")
            e.esperar { l -> l.any { it.startsWith("Listo: el router") } && l.none { it.startsWith("Cambiaste el balanceo") } }
            assertTrue("caida=true reinicio=true login=false lineas=2;" in fuente(Alertas.NOMBRE))
        }
    }

    @Test
    fun `los ultimos avisos que mando el router`() {
        Escena(alto = 2200) { PantallaAlertas() }.use { e ->
            e.esperar { "Todavía no hay avisos. Cuando el router avise algo, aparece aquí." in it }
            e.tocar("Prender avisos")
            e.esperar { "● Prendidos en Centro" in it }
            avisar(Alertas.NOMBRE, Regex("https://avisos[^\"]*"), "&e=caida&d=Starlink")
            e.tocar("Actualizar")
            e.esperar { "Se cayó el internet" in it && "Centro · Starlink" in it }
        }
    }

    @Test
    fun `whatsapp - numero, prender, prueba y apagar`() {
        Escena(alto = 2200) { PantallaAlertas() }.use { e ->
            e.esperar { "Tu WhatsApp" in it }
            // Without the country code the number is refused. With it, spaces are dropped:
            // +584141234567.
            e.escribir("Tu WhatsApp", "0414 1234567")
            e.cambiar("Tu WhatsApp")
            e.esperar { "Escribe el teléfono con el código de país (ej. +58 4141234567)." in it }
            e.escribir("Tu WhatsApp", "+58 414 1234567")
            e.cambiar("Tu WhatsApp")
            e.esperar { "Listo: los avisos también te llegan por WhatsApp." in it }
            e.tocar("Mandarme un WhatsApp de prueba")
            e.esperar { "Te mandamos un WhatsApp de prueba a +584141234567." in it }
            assertTrue(nube.registro.any { it.startsWith("WHATSAPP a +584141234567") })
            e.cambiar("Tu WhatsApp")
            e.esperar { "Avisos por WhatsApp apagados." in it && "Mandarme un WhatsApp de prueba" !in it }
        }
    }
}
