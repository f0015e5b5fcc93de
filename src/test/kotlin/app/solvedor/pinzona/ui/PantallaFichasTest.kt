package app.solvedor.pinzona.ui

import android.content.PrefsArchivo
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Vendedores
import app.solvedor.pinzona.impresion.FichaImagen
import app.solvedor.pinzona.impresion.Imprimir.Modo
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import impresora.ImpresoraPrueba
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Fichas desde el menú de App contra el router de prueba; lo impreso se lee de la impresora de prueba. */
class PantallaFichasTest {
    /**
     * These are the codes of the fake router, in the order the screen must list them, newest
     * first.
     */
    private val cods = listOf("915206", "264871", "482913", "730155", "119384", "S5829401", "invitado")

    /**
     * Each test gets its own router. The finally block stops it even when the test fails.
     */
    private fun conRouter(f: (Escena, RouterOsApi) -> Unit) {
        val router = RouterFalso.iniciar()
        try {
            Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZFICHAS"))
            RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use { api ->
                Nav.actual = Pantalla.Inicio
                // "invitado" is the last code in the list, so waiting for it means the whole list
                // was read.
                Escena(1240, 1600) { App() }.use { e -> e.tocar("Fichas"); e.esperar { "invitado" in it }; f(e, api) }
            }
        } finally { router.parar(); Rt.olvidarRouters() }
    }

    private fun usuarios(api: RouterOsApi, menu: String = "user") = api.comando("/ip/hotspot/$menu/print")

    /**
     * Every call makes a new temporary folder, so listFiles sees only what this print sent.
     */
    private fun carpeta(nombre: String) = File(Files.createTempDirectory(nombre).toFile(), "i").also {
        System.setProperty("impresora.carpeta", it.path)
    }

    @Test
    fun `lista con estado y plan, las nuevas primero, y la vendedora ve solo las suyas`() = conRouter { e, _ ->
        val t = e.textos()
        assertEquals(cods, t.filter { it in cods })
        // Each row shows code, plan, state, seller and creation time, in this order.
        assertEquals(listOf("915206", "1 Dia", "Conectada", "Ana", "10/06/2025 08:02"), t.subList(t.indexOf("915206"), t.indexOf("915206") + 5))
        // A signed-in seller account named Ana must only see the tickets whose seller is Ana.
        Nube.init(PrefsArchivo(File(Files.createTempDirectory("n").toFile(), "p.json")).apply {
            edit().putString("nubeCuenta", """{"id":7,"estado":{},"vendedor":{"id":3,"nombre":"Ana","permisos":{"modulos":["ventas"]}}}""").apply()
        })
        // The session is cleared even on failure so the other tests run without an account.
        try { assertEquals(listOf("915206", "S5829401"), e.esperar { "482913" !in it }.filter { it in cods }) }
        finally { Nube.borrarSesion() }
    }

    @Test
    fun `crea N fichas de un plan con el vendedor en el comentario`() = conRouter { e, api ->
        Vendedores.elegir("Luis")
        // The selected seller is shared, so it is put back to the owner afterwards.
        try {
            e.tocar("Semana"); e.escribir("Cuántas", "3"); e.tocar("Crear")
            val t = e.esperar { "Creé 3 fichas de Semana." in it }
            val nuevas = usuarios(api).filter { "|vend=Luis|" in it["comment"].orEmpty() }
            assertEquals(3, nuevas.size)
            // Semana tickets are named S followed by 7 digits.
            assertTrue(nuevas.all { it["profile"] == "Semana" && Regex("S\\d{7}").matches(it["name"]!!) }, "$nuevas")
            assertEquals(nuevas.map { it["name"] }.toSet(), t.filter { Regex("S\\d{7}").matches(it) }.take(3).toSet())
        } finally { Vendedores.elegir(Vendedores.DUENO) }
    }

    @Test
    fun `marca todas, ninguna o una, tambien cuando la lista cambia de orden`() = conRouter { e, api ->
        e.tocar("Marcar todas")
        assertTrue("7 marcadas" in e.textos())
        e.tocar("Quitar marcas")
        // A creation date in 2030 makes this ticket the newest, so it must come first after the
        // refresh.
        api.comando("/ip/hotspot/user/add", mapOf("name" to "777777", "profile" to "1 Hora", "comment" to "PZ|creada=2030-01-01 10:00"))
        runBlocking { Rt.refrescar() }
        assertEquals("777777", e.esperar { "777777" in it }.first { it in cods + "777777" })
        e.cambiar("777777"); assertTrue("1 marcadas" in e.textos())
        e.cambiar("777777"); assertTrue("0 marcadas" in e.textos())
        // Tapping 482913 twice unmarks it again, leaving only 730155 marked.
        e.tocar("482913"); e.tocar("482913"); e.tocar("730155")
        assertTrue("1 marcadas" in e.textos())
    }

    @Test
    fun `borra las marcadas con su sesion y su cookie`() = conRouter { e, api ->
        e.tocar("915206"); e.tocar("482913"); e.tocar("Borrar"); e.tocar("Sí, borrar")
        e.esperar { "Borré 2 fichas." in it && "915206" !in it }
        assertEquals((cods - "915206" - "482913").toSet(), usuarios(api).map { it["name"] }.toSet())
        // Deleting a ticket also removes its active session and its cookie.
        assertTrue(usuarios(api, "active").none { it["user"] == "915206" } && usuarios(api, "cookie").none { it["user"] == "915206" })
    }

    @Test
    fun `imprime las marcadas en cada modo`() = conRouter { e, _ ->
        e.tocar("482913"); e.tocar("264871")
        fun imprimir(m: Modo): List<File> {
            val dir = carpeta(m.name)
            AjustesPc.ponerImpresora(ImpresoraPrueba.NOMBRE, m)
            e.tocar("Imprimir")
            e.esperar { "Mandé 2 fichas a Impresora de prueba." in it }
            return dir.listFiles()!!.toList()
        }
        // The finally block puts the printer and Bluetooth settings back for the other tests.
        try {
            // ISO_8859_1 maps each byte to one character, so the codes can be found in the raw
            // printer data.
            val bin = imprimir(Modo.TERMICA).single().readText(Charsets.ISO_8859_1)
            assertTrue("482913" in bin && "264871" in bin)
            val ancho = FichaImagen.ancho(Estado.ficha)
            // Image mode writes one image per ticket, each as wide as FichaImagen.ancho gives for
            // the current ticket design.
            assertEquals(listOf(ancho, ancho), imprimir(Modo.TERMICA_IMAGEN).map { ImageIO.read(it).width })
            assertEquals(1726, ImageIO.read(imprimir(Modo.HOJA).single()).width)  // carta a 203 ppp
            AjustesPc.ponerBt("COM5", "Térmica BT")
            AjustesPc.ponerImpresora(null, Modo.BLUETOOTH)
            e.tocar("Imprimir")
            // Away from Windows, Bluetooth printing must give this message instead of printing.
            e.esperar { "La impresión Bluetooth serie está disponible sólo en Windows." in it }
        } finally { AjustesPc.ponerImpresora(null, Modo.TERMICA); AjustesPc.ponerBt(null, null) }
    }

    @Test
    fun `el PDF sin cuenta Pro da la negativa del codigo`() = conRouter { e, _ ->
        e.tocar("482913"); e.tocar("PDF")
        e.esperar { "El PDF de fichas es de PinZona Pro." in it }
    }

    @Test
    fun `la ficha de prueba de Ajustes sale por la impresora`() {
        val dir = carpeta("prueba")
        // Holds the message text and its kind. The test waits until the kind turns OK.
        val msj = mutableStateOf("" to Tipo.INFO)
        AjustesPc.ponerImpresora(ImpresoraPrueba.NOMBRE, Modo.TERMICA)
        Escena { Column { ContenidoImpresora(rememberCoroutineScope(), mutableStateOf(emptyList()), msj) } }.use { e ->
            e.tocar("Imprimir una ficha de prueba")
            e.esperar { msj.value.second == Tipo.OK }
        }
        assertEquals("Mandé 1 ficha a Impresora de prueba.", msj.value.first)
        assertTrue("1234 5678" in dir.listFiles()!!.single().readText(Charsets.ISO_8859_1))
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
            sinCuentaDebug = true
            Nube.borrarSesion()
        }
    }
}
