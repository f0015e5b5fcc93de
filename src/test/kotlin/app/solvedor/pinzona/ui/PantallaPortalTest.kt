package app.solvedor.pinzona.ui

import android.content.Context
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.TipoBloque
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** El diseñador del portal como lo usa la gente: diseños, vista previa y el portal en el router de prueba. */
class PantallaPortalTest {
    /**
     * The scene is 1240 wide and 2400 tall.
     */
    private fun escena() = Escena(1240, 2400) { PantallaPortal() }

    @Test
    fun `un diseno de la galeria y uno listo, guardado, siguen tras reiniciar`() {
        val nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
        try {
            escena().use { e ->
                e.tocar("Galería en internet")
                e.esperar { "Limón" in it }
                e.tocar("Limón")
                e.tocar("Guardar")
                // Otro proceso (un reinicio) lee el archivo de preferencias desde cero.
                val g = PortalGuardado.cargar(Context(Sistema.carpeta))
                assertEquals("Limón" to "#A4E53A", g.plantilla to g.colorPrincipal)
                // In the Limón design, the fourth block is a code block.
                assertEquals(TipoBloque.CODIGO, g.bloques[3].tipo)
                e.tocar("Elegante")
                e.tocar("Guardar")
                assertEquals("Elegante", PortalGuardado.cargar(Context(Sistema.carpeta)).plantilla)
            }
        } finally { nube.parar() }
    }

    @Test
    fun `la vista previa de cada pagina queda lista para el navegador`() = escena().use { e ->
        e.tocar("Tiempo")
        e.tocar("Ver en el navegador")
        e.esperar { l -> l.any { "status.html" in it } }
        val html = File(Sistema.carpeta, "vista-portal/status.html").readText()
        // The preview has the sample code filled in, with no RouterOS $( ) variables left.
        assertTrue("84921736" in html && "$(" !in html, html)
    }

    @Test
    fun `instala, activa, vuelve al anterior y lee el estado del router`() {
        val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))
        try {
            Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZPORTAL"))
            val api = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
            // Which folder the hsprof1 hotspot profile serves its pages from.
            fun carpeta() = api.comando("/ip/hotspot/profile/print", consulta = listOf("name=hsprof1")).single()["html-directory"]
            escena().use { e ->
                e.esperar { "RouterOS 7.16.2 (stable)" in it && "Portal de PinZona: No instalado" in it }
                e.tocar("Instalar y activar")
                e.esperar { "Portal de PinZona: Activo" in it }
                assertEquals("pinzona-portal", carpeta())
                val login = api.comando("/file/print", consulta = listOf("name=pinzona-portal/login.html")).single()
                assertTrue(PortalGuardado.cargar(Context(Sistema.carpeta)).negocio in login["contents"].orEmpty())
                e.tocar("Volver al anterior")
                e.esperar { "Portal de PinZona: Copiado, sin activar" in it }
                // Going back to the previous portal points the profile at "hotspot" again but
                // leaves PinZona's files copied.
                assertEquals("hotspot", carpeta())
                e.tocar("Activar")
                e.esperar { "Portal de PinZona: Activo" in it }
            }
            // The connection is closed before the router stops in finally.
            api.close()
        } finally { router.parar(); Rt.olvidarRouters() }
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }
    }
}
