package app.solvedor.pinzona.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Ayuda
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** Ayuda remota desde App, contra la nube suplente (también la bajada de RustDesk) y el router de prueba. */
class PantallaAyudaTest {
    companion object {
        lateinit var nube: NubeSuplente
        /**
         * Rt.init must run before the cloud stub and before any use of Rt.prefs. One stub cloud
         * serves every test in the class, with its data in a fresh temp folder.
         */
        @BeforeAll @JvmStatic fun antes() { Rt.init(Sistema.ctx); nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile()) }
        @AfterAll @JvmStatic fun fin() = nube.parar()
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own fake router, stopped in
     * parar.
     */
    private val router = RouterFalso.iniciar()
    private val cfg = RouterConfig("Centro", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "HE8091XK2PQ")

    @AfterEach fun parar() = router.parar()
    /**
     * Runs both before and after each test. It clears the session, saved routers, this router's
     * support permission and Ayuda state, so no test sees another's leftovers.
     */
    @BeforeEach @AfterEach fun limpio() {
        runBlocking { Nube.salir() }; Rt.olvidarRouters(); Rt.prefs.edit().remove("soporte_${cfg.id}").apply()
        Ayuda.id = null; Ayuda.error = null; sinCuentaDebug = true
    }

    /** Una cuenta nueva con sesión y el router de prueba elegido y guardado en ella. */
    private fun conRouter() = runBlocking {
        // nanoTime keeps the address unique, so registering never collides with an earlier account
        // on the shared stub cloud.
        val correo = "ayuda${System.nanoTime()}@correo.example"
        Nube.registro("Ana", "Ana WiFi", "+58 4141234567", correo, "clave123")
        // The verification code is the last 6 characters of the newest mail line the stub logged
        // for this address.
        Nube.verificar(correo, nube.registro.last { it.startsWith("CORREO a $correo:") }.takeLast(6))
        Rt.guardarCfg(cfg); Rt.subirRouter(cfg)
    }
    /**
     * Reads the router directly, not through the app. Gives null when no pz-soporte user exists.
     */
    private fun soporteEnRouter() = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use { a ->
        a.comando("/user/print", consulta = listOf("name=pz-soporte")).singleOrNull()?.get("group")
    }
    private fun Escena.habilitado(texto: String): Boolean {
        textos()
        // The text node itself has no click action. Climb to the nearest ancestor with OnClick,
        // because Disabled is set there. The parent!! throws if no ancestor is clickable.
        var n = escena.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == texto } == true }
        while (SemanticsActions.OnClick !in n.config) n = n.parent!!
        return SemanticsProperties.Disabled !in n.config
    }

    @Test
    fun `pedir ayuda remota desde el menu da el mensaje de esta computadora`() {
        Nav.actual = Pantalla.Inicio
        Escena { App() }.use { e ->
            e.tocar("Ayuda remota"); e.tocar("Pedir ayuda remota")
            e.esperar { "La ayuda remota es para Windows y Mac. Desde esta computadora escríbele a soporte por WhatsApp." in it }
            assertNull(Ayuda.estado); assertNull(Ayuda.avance)
        }
    }

    @Test
    fun `el RustDesk bajado de su pagina no es el original y una bajada fallida da su error`() {
        val exe = File(Ayuda.carpeta, "rustdesk-licensed-${Ayuda.config}.exe")
        val avance = java.util.Collections.synchronizedList(mutableListOf<Int?>())
        // Records avance on every snapshot write. The list is synchronized because the download
        // may write from another thread.
        val mira = Snapshot.registerGlobalWriteObserver { avance += Ayuda.avance }
        runBlocking { Ayuda.bajar("https://github.com/rustdesk/rustdesk/releases/download/1.5.3/rustdesk-1.5.3-x86_64.exe", exe) }
        mira.dispose()
        // Nulls are dropped; the rest must reach 0 and 100 and never go down.
        assertTrue(0 in avance && 100 in avance && avance.filterNotNull().zipWithNext().all { (a, b) -> a <= b }, "$avance")
        assertTrue(exe.readText().startsWith("RustDesk 1.5.3 de la nube suplente"))
        // Per the test name, the served file must not hash to this fixed value.
        assertNotEquals("523ba0efbf62a21739961b62c7daaffb44d3da86139c546b364fd4e1333ed249", Ayuda.sha256(exe))
        val e = assertFailsWith<Exception> { runBlocking { Ayuda.bajar("https://github.com/rustdesk/rustdesk/releases/download/9/otro.exe", exe) } }
        assertEquals("No se pudo bajar el programa de ayuda. Revisa tu internet.", e.message)
        // A failed download leaves no progress showing.
        assertNull(Ayuda.avance)
    }

    @Test
    fun `WhatsApp a soporte se prende con el numero de la nube y lleva el ID`() {
        nube.ponerWhatsapp("")
        // Waiting for the empty number in Nube.config first keeps a not-yet-loaded config from
        // passing the check.
        Escena { PantallaAyuda() }.use { e -> e.esperar { Nube.config?.whatsapp == "" }; assertFalse(e.habilitado("Escribir a soporte por WhatsApp")) }
        nube.ponerWhatsapp("+58 412-555 0101"); Ayuda.id = "123456789"
        Escena { PantallaAyuda() }.use { e ->
            e.esperar { Nube.config?.whatsapp == "+58 412-555 0101" && e.habilitado("Escribir a soporte por WhatsApp") }
            e.tocar("Escribir a soporte por WhatsApp")
        }
        // The number keeps only digits, "+58 412-555 0101" → 584125550101. The text is
        // percent-encoded (%2C comma, %20 space) and ends with the ID.
        assertEquals("https://wa.me/584125550101?text=Hola%2C%20necesito%20ayuda%20remota%20con%20PinZona.%20Mi%20ID%20es%20123456789.", Ayuda.whatsapp())
    }

    @Test
    fun `que revisen mi router guarda el permiso, deja el usuario de soporte y manda el pedido`() {
        conRouter()
        Escena(alto = 1600) { PantallaAyuda() }.use { e ->
            e.escribir("¿Qué está pasando? (opcional)", "Se cae el WiFi"); e.tocar("Que revisen mi router")
            e.esperar { it.any { t -> t.startsWith("Listo: soporte ya recibió tu pedido") } }
        }
        // The permission is kept both in Rt.soporteRemoto and in prefs under this router's id.
        assertEquals(true, Rt.soporteRemoto); assertTrue(Rt.prefs.getBoolean("soporte_${cfg.id}", false))
        assertEquals("pz-soporte", soporteEnRouter())
        // The sent message is the user's text, a blank line, then the router name.
        assertTrue(runBlocking { Nube.soporteMensajes(0) }.first.last().texto.startsWith("Se cae el WiFi\n\nCentro"))
    }

    @Test
    fun `copiar configuracion deja en el portapapeles el servidor que importa RustDesk`() {
        var copia: AnnotatedString? = null
        // The fake clipboard captures what the screen copies instead of touching the system
        // clipboard.
        val portapapeles = object : ClipboardManager {
            override fun getText() = copia
            override fun setText(annotatedString: AnnotatedString) { copia = annotatedString }
        }
        Escena(alto = 1600) { CompositionLocalProvider(LocalClipboardManager provides portapapeles) { PantallaAyuda() } }.use { e ->
            e.tocar("Copiar configuración"); e.esperar { "Copiado" in it }
        }
        assertEquals(Ayuda.config, copia?.text)
        // Ayuda.config is URL-safe Base64 of a JSON object, reversed: reverse, decode, then parse.
        val j = JSONObject(String(Base64.getUrlDecoder().decode(Ayuda.config.reversed())))
        assertEquals(listOf("203.0.113.10:11116", "203.0.113.10:11117", "RUSTDESK_PUBLIC_KEY_PLACEHOLDER"), listOf(j["host"], j["relay"], j["key"]))
    }

    @Test
    fun `el permiso de soporte de App se contesta con Ahora no y con Permitir`() {
        conRouter(); Nav.actual = Pantalla.Ayuda
        Escena { App() }.use { e ->
            e.esperar { "Permitir soporte remoto" in it }; e.pulsar("Ahora no")
            e.esperar { "Permitir soporte remoto" !in it }
            // The default of true means a missing key fails; only a stored false passes. "Ahora
            // no" must also create no support user.
            assertEquals(false, Rt.soporteRemoto); assertFalse(Rt.prefs.getBoolean("soporte_${cfg.id}", true)); assertNull(soporteEnRouter())
            // Dropping the stored answer and choosing the router again makes the prompt come back.
            Rt.prefs.edit().remove("soporte_${cfg.id}").apply(); Rt.usar(cfg)
            e.esperar { "Permitir soporte remoto" in it }; e.pulsar("Permitir")
            e.esperar { "Permitir soporte remoto" !in it && soporteEnRouter() == "pz-soporte" }
        }
        assertEquals(true, Rt.soporteRemoto); assertTrue(Rt.prefs.getBoolean("soporte_${cfg.id}", false))
    }
}
