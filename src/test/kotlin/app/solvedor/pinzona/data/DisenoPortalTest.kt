package app.solvedor.pinzona.data

import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.mikrotik.Portal
import app.solvedor.pinzona.mikrotik.PortalConfig
import app.solvedor.pinzona.mikrotik.RouterOsApi
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.router.RouterFalso

/** Las imágenes del portal y la tarea de una vez que pone al día un portal viejo. */
class DisenoPortalTest {
    @Test
    fun `cargarImagen encoge hasta caber y rechaza lo que no es imagen o no cabe`() {
        val dir = Files.createTempDirectory("img").toFile()
        val foto = File(dir, "foto.png").also { f ->
            val img = BufferedImage(1600, 900, BufferedImage.TYPE_INT_ARGB)
            // Random ARGB noise on every pixel keeps the PNG from compressing, so it cannot fit in
            // 8000 base64 characters and has to fall back to JPEG.
            for (x in 0 until 1600) for (y in 0 until 900) img.setRGB(x, y, Random.nextInt())
            ImageIO.write(img, "png", f)
        }
        val i = DisenoPortal.cargarImagen(foto, 320, 160, 8000, png = true)
        assertTrue(i.base64.length <= 8000)
        assertEquals("image/jpeg", i.tipo)   // con ruido el PNG no cabe: va en JPEG
        assertTrue(ImageIO.read(Base64.getDecoder().decode(i.base64).inputStream()).width <= 320)
        // The source is 1600x900 (landscape) but the box is 200x300 (portrait), so cubrir must
        // crop to fill the exact size rather than fit inside it.
        val cubre = DisenoPortal.cargarImagen(foto, 200, 300, 30000, cubrir = true)
        assertEquals(200 to 300, ImageIO.read(Base64.getDecoder().decode(cubre.base64).inputStream()).let { it.width to it.height })
        // The name ends in .png but the content is text, so rejection has to go by the bytes, not
        // the extension.
        val texto = File(dir, "nota.png").apply { writeText("hola") }
        assertTrue(assertThrows<Exception> { DisenoPortal.cargarImagen(texto, 10, 10, 9000) }.message!!.contains("no es una imagen"))
        // A valid image that cannot fit in 1000 characters must fail with the space message, not
        // the bad-image one.
        assertTrue(assertThrows<Exception> { DisenoPortal.cargarImagen(foto, 10, 10, 1000) }.message!!.contains("no queda espacio"))
    }

    @Test
    fun `al leer el router, un portal viejo activo se copia otra vez una sola vez`() = runBlocking {
        arrancarApp()
        val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))
        try {
            RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use { api ->
                Portal(api).instalar(PortalConfig())
                // Removing this marker file makes the portal just installed look like an old one.
                val marca = listOf("name=pinzona-portal/pz-portal-v7.txt")
                api.comando("/file/remove", mapOf(".id" to api.comando("/file/print", consulta = marca).single()[".id"]!!))
                val c = RouterConfig("Viejo", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZVIEJO")
                Rt.guardarCfg(c)
                Rt.refrescar()
                val fin = System.currentTimeMillis() + 10_000
                // The refresh brings the portal up to date in the background, so poll the prefs
                // flag for up to 10 seconds.
                while (!Rt.prefs.getBoolean("portalViejo_" + c.id, false) && System.currentTimeMillis() < fin) Thread.sleep(100)
                // Exactly one marker means the portal was copied again once, not on every pass.
                assertEquals(1, api.comando("/file/print", consulta = marca).size)
            }
        } finally { router.parar(); Rt.olvidarRouters() }
    }
}
