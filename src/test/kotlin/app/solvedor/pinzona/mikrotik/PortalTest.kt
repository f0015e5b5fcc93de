package app.solvedor.pinzona.mikrotik

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** Portal.copiar por los caminos de RouterOS 6 (FTP y /tool/fetch desde la nube) y las plantillas listas. */
class PortalTest {
    @Test
    fun `en RouterOS 6 copia por FTP o el router lo baja de la nube`() {
        val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))
        // The cloud stub has to be running for the fetch path, because the router downloads the
        // template from it.
        val nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
        try {
            RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use { api ->
                api.comando("/system/resource/set", mapOf("version" to "6.49.18 (stable)"))
                fun login() = api.comando("/file/print", consulta = listOf("name=pinzona-portal/login.html")).single()["contents"].orEmpty()
                val disenado = PortalConfig(negocio = "Zona FTP", bloques = BloquesPortal.porDefecto())
                val ftp = AccesoFtp("127.0.0.1", "admin", "pinzona123", router.puertoFtp)
                assertEquals("ftp", Portal(api, ftp).copiar(disenado).metodo)
                assertTrue("Zona FTP" in login())
                // Sin FTP un diseño con bloques no llega; la plantilla de la nube sí.
                assertTrue(assertThrows<Exception> { Portal(api).copiar(disenado) }.message!!.contains("usuario admin"))
                // A plain config without blocks falls back to fetch, which needs no FTP access.
                assertEquals("fetch", Portal(api).copiar(PortalConfig(negocio = "Zona & Nube", pruebaGratis = false)).metodo)
                // The & in the business name is HTML-escaped in login.html.
                assertTrue("Zona &amp; Nube" in login(), login())
            }
        } finally { nube.parar(); router.parar() }
    }

    @Test
    fun `una plantilla lista deja los datos del negocio y el WhatsApp`() {
        val actual = PortalConfig(negocio = "Bodega Luz", logoBase64 = "AAAA",
            bloques = listOf(BloquePortal(TipoBloque.WHATSAPP, texto = "04141234567", id = 9)))
        val p = PlantillasPortal.lista.first { it.nombre == "Rosa" }
        // aplicar keeps the business name, the logo and the WhatsApp text from actual, and takes
        // the name and colour from the template.
        val c = PlantillasPortal.aplicar(p, actual)
        assertEquals(listOf("Bodega Luz", "AAAA", "Rosa", "#FF8FB8"), listOf(c.negocio, c.logoBase64, c.plantilla, c.colorPrincipal))
        assertEquals("04141234567", c.bloques.single { it.tipo == TipoBloque.WHATSAPP }.texto)
        // The only id in actual is 9, and the result numbers its blocks 10, 11, … in order.
        assertEquals((10L..(9L + c.bloques.size)).toList(), c.bloques.map { it.id })
    }
}
