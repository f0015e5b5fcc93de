/*
 * Keeps the PC portal design as JSON in shared preferences and prepares images and remote
 * templates for it. cargar and guardar share the "portalPc" key: cargar falls back to a default
 * built from the cloud account when nothing valid is stored, and fills in default blocks when the
 * list is empty. cargarImagen shrinks a picked file through escalar and jpg, or through PNG
 * encoding, until its Base64 text fits a size budget. galeriaInternet downloads a JSON array of
 * templates on the IO dispatcher and keeps only entries whose design parses.
 */
package app.solvedor.pinzona.data

import android.content.Context
import android.content.SharedPreferences
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.mikrotik.BloquesPortal
import app.solvedor.pinzona.mikrotik.PlantillasPortal
import app.solvedor.pinzona.mikrotik.PortalConfig
import app.solvedor.pinzona.mikrotik.PortalJson
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Diseño del portal de la versión PC: persistencia local + carga/encogido de imágenes + galería en internet. */
object DisenoPortal {
    /**
     * Evaluated on every access, so it reads from whatever Sistema.ctx holds at that moment.
     */
    private val prefs: SharedPreferences get() = Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    fun cargar(): PortalConfig {
        // A corrupt stored string is caught here and treated as "nothing saved" instead of failing
        // the load.
        val guardado = runCatching {
            prefs.getString("portalPc", null)?.let { PortalJson.desdeJson(JSONObject(it)) }
        }.getOrNull()
        // Blank account fields count as missing, so the business name becomes "WiFi" and the help
        // text keeps the PortalConfig default.
        val base = guardado ?: PortalConfig(
            negocio = Nube.cuenta?.negocio?.takeIf { it.isNotBlank() } ?: "WiFi",
            ayuda = Nube.cuenta?.telefono?.takeIf { it.isNotBlank() }
                ?.let { "¿No tienes ficha? Pídela al $it" } ?: PortalConfig().ayuda,
        )
        // Also applies to a saved config whose block list is empty, not only to the fresh default.
        return if (base.bloques.isEmpty()) base.copy(bloques = BloquesPortal.porDefecto(base)) else base
    }

    fun guardar(c: PortalConfig) {
        prefs.edit().putString("portalPc", PortalJson.aJson(c).toString()).apply()
    }

    data class Imagen(val base64: String, val tipo: String)

    /** Dibuja la imagen a un lienzo centrado. cubrir=true rellena el lienzo entero; false la cabe entera. */
    private fun escalar(src: BufferedImage, maxAncho: Int, maxAlto: Int, cubrir: Boolean, alfa: Boolean): BufferedImage {
        /**
         * Example with a 1000x500 source and a 400x400 box: cover gives max(0.4, 0.8) = 0.8, so an
         * 800x400 drawing is centred at x = -200 and the sides are cropped. Fit gives min(1, 0.4)
         * = 0.4 and a 400x200 canvas, and the outer minOf with 1.0 stops small images from being
         * enlarged.
         */
        val escala = if (cubrir)
            maxOf(maxAncho.toDouble() / src.width, maxAlto.toDouble() / src.height)
        else minOf(1.0, minOf(maxAncho.toDouble() / src.width, maxAlto.toDouble() / src.height))
        /**
         * The canvas is at least 1x1 even when a tiny scale truncates a side to 0.
         */
        val ancho = if (cubrir) maxAncho else (src.width * escala).toInt().coerceAtLeast(1)
        val alto = if (cubrir) maxAlto else (src.height * escala).toInt().coerceAtLeast(1)
        val tipo = if (alfa) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        val out = BufferedImage(ancho, alto, tipo)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        if (!alfa) {
            g.color = Color.BLACK
            g.fillRect(0, 0, ancho, alto)
        }
        val dw = (src.width * escala).toInt()
        val dh = (src.height * escala).toInt()
        g.drawImage(src, (ancho - dw) / 2, (alto - dh) / 2, dw, dh, null)
        g.dispose()
        return out
    }

    private fun jpg(img: BufferedImage, calidad: Float): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val baos = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(baos).use { ios ->
            writer.output = ios
            val param = writer.defaultWriteParam
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = calidad
            writer.write(null, IIOImage(img, null, null), param)
            // The writer is disposed after each call, so every encode fetches a new one.
            writer.dispose()
        }
        return baos.toByteArray()
    }

    /** Encoge la imagen (y la reencuadra si cubrir) hasta que su base64 quepa en maxBase64 caracteres. */
    fun cargarImagen(f: File, maxAncho: Int, maxAlto: Int, maxBase64: Int, cubrir: Boolean = false, png: Boolean = false): Imagen {
        val src = ImageIO.read(f) ?: throw Exception("Ese archivo no es una imagen (usa JPG o PNG).")
        // Budgets under 2000 characters are rejected before any encoding work.
        if (maxBase64 < 2000) throw Exception("Ya no queda espacio para más imágenes en el portal. Quita alguna o usa una más pequeña.")
        var lado = 1.0
        // Up to six rounds, each shrinking the box by 0.75, so the last round uses about 0.24 of
        // the requested size.
        repeat(6) {
            val ancho = (maxAncho * lado).toInt()
            val alto = (maxAlto * lado).toInt()
            // PNG is tried only when asked for and the source has transparency. If it does not
            // fit, the same round falls back to JPEG, which loses the alpha.
            if (png && src.colorModel.hasAlpha()) {
                val baos = ByteArrayOutputStream()
                ImageIO.write(escalar(src, ancho, alto, cubrir, alfa = true), "png", baos)
                val b64 = Base64.getEncoder().encodeToString(baos.toByteArray())
                if (b64.length <= maxBase64) return Imagen(b64, "image/png")
            }
            val img = escalar(src, ancho, alto, cubrir, alfa = false)
            // Quality steps down within one size before the size itself is reduced.
            for (calidad in listOf(0.8f, 0.65f, 0.5f, 0.38f)) {
                val b64 = Base64.getEncoder().encodeToString(jpg(img, calidad))
                if (b64.length <= maxBase64) return Imagen(b64, "image/jpeg")
            }
            lado *= 0.75
        }
        throw Exception("La imagen es muy pesada para el portal. Prueba con otra más sencilla.")
    }

    /** Descarga la galería de plantillas; solo quedan las entradas con un diseño válido. */
    suspend fun galeriaInternet(): List<PlantillasPortal.Plantilla> = withContext(Dispatchers.IO) {
        // These timeouts bound how long a slow gallery server can block the call.
        val con = URL(URL_GALERIA).openConnection() as HttpURLConnection
        con.connectTimeout = 8000
        con.readTimeout = 10000
        try {
            // Any status other than 200 throws, and the finally block still disconnects.
            if (con.responseCode != 200) throw Exception("La galería no respondió (${con.responseCode}).")
            val texto = con.inputStream.bufferedReader().readText()
            val arr = JSONArray(texto)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val disenoJson = o.optJSONObject("diseno") ?: return@mapNotNull null
                val diseno = PortalJson.desdeJson(disenoJson) ?: return@mapNotNull null
                // Name and description are truncated to 40 and 120 characters.
                PlantillasPortal.Plantilla(
                    nombre = o.optString("nombre").take(40),
                    descripcion = o.optString("descripcion").take(120),
                    cfg = diseno,
                )
            }
        } finally {
            con.disconnect()
        }
    }

    const val URL_GALERIA = "https://galeria.example/plantillas-portal.json"
}
