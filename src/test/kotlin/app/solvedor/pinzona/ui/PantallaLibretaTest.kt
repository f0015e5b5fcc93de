package app.solvedor.pinzona.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.Libreta
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Libreta desde Caja: guías, copiar, ejecutar en el router de prueba, scripts propios en libreta.json. */
class PantallaLibretaTest {
    /**
     * No datos file is given, so this router starts from its default seed.
     */
    private val router = RouterFalso.iniciar()
    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }
    /** Sin ventana el portapapeles de la escena no guarda nada: este sí. */
    private val pp = object : ClipboardManager { var t: AnnotatedString? = null
        override fun getText() = t
        override fun setText(annotatedString: AnnotatedString) { t = annotatedString } }
    private fun api() = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)

    private fun pantalla(claveAdmin: String = "", f: (Escena) -> Unit) {
        // With an empty claveAdmin no admin key is saved, so running a script has to ask for it or
        // fail.
        Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZLIBRETA", claveAdmin = claveAdmin))
        sinCuentaDebug = true
        Nav.actual = Pantalla.Caja
        // The scene gets this clipboard, so Copiar writes where the test can read it back.
        Escena(alto = 2600) { CompositionLocalProvider(LocalClipboardManager provides pp) { App() } }.use { e -> e.tocar("Libreta"); f(e) }
    }

    private fun correr(e: Escena, script: String, campos: Map<String, String>, clave: String? = null) {
        e.tocar("Scripts"); e.tocar(script)
        e.tocar("Ejecutar en el router")
        campos.forEach { (c, v) -> e.escribir(c, v) }
        clave?.let { e.escribir("Clave del admin", it) }
        // The label shows twice: on the open script and on the form's confirm button. The last one
        // is the confirm.
        e.pulsar("Ejecutar en el router", ultimo = true)
    }

    @Test
    fun `cada guía se lee al tocarla`() = pantalla { e ->
        Libreta.guias.forEach { g -> e.tocar(g.titulo); e.esperar { l -> l.any { "1. " + g.pasos[0] in it } } }
    }

    @Test
    fun `copiar deja el script en el portapapeles`() = pantalla { e ->
        e.tocar("Scripts"); e.tocar("Poner DNS de Google"); e.tocar("Copiar")
        e.esperar { "Copiado. Pégalo en Winbox → New Terminal." in it }
        assertEquals(Libreta.scripts.first { it.id == "dns" }.codigo, pp.getText()?.text)
    }

    @Test
    fun `llena los campos y lo ejecuta con la clave guardada o escrita`() {
        // Each call opens and closes its own connection, so it reads the log as it is at that
        // moment.
        val log = { api().use { a -> a.comando("/log/print").map { it["message"].orEmpty() } } }
        pantalla(claveAdmin = "pinzona123") { e ->
            correr(e, "Bloquear una página o app", mapOf("Sitio" to "tiktok.com"))
            e.esperar { "Listo: se ejecutó en el router." in it }
        }
        // Both the domain and its wildcard must be written into the command, with no {{ }}
        // placeholder left unfilled.
        assertTrue(log().any { it.startsWith("ejecutado pz-libreta: ") && "tls-host=\"tiktok.com\"" in it && "tls-host=\"*.tiktok.com\"" in it && "{{" !in it })
        pantalla { e ->
            correr(e, "Reinicio programado cada día", mapOf("Hora" to "04:00:00"), clave = "pinzona123")
            e.esperar { "Listo: se ejecutó en el router." in it }
        }
        assertTrue(log().any { it.startsWith("ejecutado pz-libreta: ") && "start-time=04:00:00" in it })
        // The temporary pz-libreta script must be gone from the router after it runs.
        assertTrue(api().use { it.comando("/system/script/print") }.none { it["name"] == "pz-libreta" })
    }

    @Test
    fun `sin clave del admin da el mensaje del código`() = pantalla { e ->
        correr(e, "Poner DNS de Google", emptyMap())
        e.esperar { "Hace falta la clave del admin del router." in it }
    }

    @Test
    fun `crea, edita y borra un script propio que sigue tras reiniciar`() {
        // Deleting the file first means scripts left by earlier runs cannot count.
        val archivo = File(Sistema.carpeta, "libreta.json").apply { delete() }
        pantalla { e ->
            e.tocar("Scripts"); e.tocar("Nuevo script")
            e.escribir("Nombre", "Mi cola"); e.escribir("Comandos de RouterOS (como en Winbox → New Terminal)", "/queue simple print")
            e.pulsar("Guardar")
            e.esperar { "Mis scripts" in it && "Mi cola" in it }
        }
        // Each pantalla() call is a new Escena, so what the next one sees comes only from this
        // file.
        assertTrue("/queue simple print" in archivo.readText())
        pantalla { e ->
            e.tocar("Scripts"); e.tocar("Mi cola"); e.tocar("Editar")
            e.escribir("Nombre", "Mi cola 2"); e.pulsar("Guardar")
            e.esperar { "Mi cola 2" in it }
        }
        assertEquals(listOf("Mi cola 2"), Libreta.propios().map { it.titulo })
        pantalla { e ->
            e.tocar("Scripts"); e.tocar("Mi cola 2"); e.tocar("Editar"); e.pulsar("Borrar")
            e.esperar { "Mis scripts" !in it }
        }
        // After the last script is deleted the file holds an empty JSON array; it is not removed.
        assertEquals("[]", archivo.readText())
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }
    }
}
