package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.data.FichaConfig
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Papel
import app.solvedor.pinzona.data.Plantilla
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.TamanoCodigo

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage

/**
 * Dibuja UNA ficha como imagen en blanco y negro a 203 ppp, para la térmica
 * "como imagen". Los mismos bloques y en el mismo orden que EscPos.fichas;
 * aquí el texto puede llevar acentos y eñes.
 */
object FichaImagen {

    /** Letra normal de la térmica: 24 puntos de alto (GS ! 0). */
    private const val LETRA = 24
    /**
     * Side margin in printer dots, used for wrapping width, table rows and rules.
     */
    private const val MARGEN = 8

    /** Ancho de impresión en puntos: 576 en papel de 80 mm, 384 en el angosto. */
    fun ancho(c: FichaConfig): Int = if (c.papel == Papel.MM80) 576 else 384

    /** QR de [texto] en [lado]×[lado] px, negro sobre blanco, como EscPos.qr. */
    fun qr(texto: String, lado: Int): BufferedImage {
        // MARGIN 1 keeps a one-module quiet zone, so more of the side is left for the code.
        val m = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado, mapOf(EncodeHintType.MARGIN to 1))
        // The image is one bit per pixel, so the printer gets pure black and white.
        val img = BufferedImage(lado, lado, BufferedImage.TYPE_BYTE_BINARY)
        for (y in 0 until lado) for (x in 0 until lado) {
            img.setRGB(x, y, if (m.get(x, y)) Color.BLACK.rgb else Color.WHITE.rgb)
        }
        return img
    }

    /**
     * Returns the ficha cropped to the height actually drawn.
     */
    fun dibujar(f: DatosFicha, c: FichaConfig): BufferedImage {
        val w = ancho(c)
        // Se dibuja en un lienzo alto y al final se recorta a lo usado.
        val lienzo = BufferedImage(w, 6000, BufferedImage.TYPE_BYTE_BINARY)
        val g = lienzo.createGraphics()
        // A new binary image starts all black, so it is painted white before drawing.
        g.color = Color.WHITE; g.fillRect(0, 0, w, lienzo.height); g.color = Color.BLACK
        val d = Dibujo(g, w)
        // MINIMA drops the rule and label above the code, and shows the plan under the code
        // instead of in the rows.
        val minima = c.plantilla == Plantilla.MINIMA

        d.txt(c.titulo.uppercase(), 2, true)
        if (c.verSubtitulo) d.txt(c.subtitulo)
        if (c.verRed) d.txt("Red WiFi: ${c.redWifi}")

        if (!minima) {
            d.linea()
            d.txt(if (f.clave != null) "USUARIO" else "TU CÓDIGO")
        }
        // GIGANTE uses 72-point text (3 × 24); NORMAL and the middle size use 48.
        val tam = if (c.tamanoCodigo == TamanoCodigo.GIGANTE) 3 else 2
        // NORMAL prints the code as stored; the other sizes go through Fmt.codigo.
        d.txt(if (c.tamanoCodigo == TamanoCodigo.NORMAL) f.codigo else Fmt.codigo(f.codigo), tam, true)

        // Con clave: el código va como usuario y la clave debajo.
        if (f.clave != null) {
            d.txt("CLAVE")
            d.txt(f.clave, 2, true)
        }
        if (minima && c.verPlan) d.txt(f.plan, 1, true)

        if (c.verQr) {
            val lado = if (c.plantilla == Plantilla.QR_GRANDE) 300 else 200
            // drawImage doesn't move the cursor, so y is advanced by the QR side by hand.
            g.drawImage(qr(Rt.enlaceQr(f.dns, f.codigo), lado), (w - lado) / 2, d.y, null)
            d.y += lado
            if (c.verInstrucciones) d.txt("Escanéalo para conectarte")
        }

        val filas = buildList {
            if (c.verPlan && !minima) add("Plan" to f.plan)
            if (c.verPrecio && f.precio != null) add("Precio" to f.precio)
            if (c.verVelocidad && f.velocidad != null) add("Velocidad" to f.velocidad)
            if (c.verFecha && f.fecha != null) add("Fecha" to f.fecha)
            if (c.verVendedor && f.vendedor != null) add("Vendió" to f.vendedor)
            // Padded to four digits: 7 prints "# 0007", and 12345 prints in full.
            if (c.verNumero) add("Ficha" to "# ${f.numero.toString().padStart(4, '0')}")
            if (c.verDns) add("Entra en" to c.dns)
        }
        if (filas.isNotEmpty()) {
            d.linea()
            filas.forEach { (k, v) -> d.fila(k, v) }
        }

        if (c.verVigencia && f.vigencia != null) d.txt(f.vigencia)
        if (c.verMensaje || c.verTelefono) {
            d.linea()
            if (c.verMensaje) d.txt(c.mensaje, 1, true)
            if (c.verTelefono) d.txt("WhatsApp: ${c.telefono}")
        }
        if (c.verMarca) d.txt("Hecho con PinZona")
        g.dispose()
        // At least 1 px high, as getSubimage needs, and anything drawn past the 6000 px canvas is
        // cut off.
        return lienzo.getSubimage(0, 0, w, d.y.coerceIn(1, lienzo.height))
    }

    /** Cursor de escritura: cada bloque baja [y]. */
    private class Dibujo(val g: Graphics2D, val w: Int) {
        var y = 0

        private fun letra(tam: Int, negrita: Boolean) =
            Font(Font.SANS_SERIF, if (negrita) Font.BOLD else Font.PLAIN, LETRA * tam)

        /** Texto centrado; lo que no cabe en el ancho pasa a la línea siguiente, como en la térmica. */
        fun txt(t: String, tam: Int = 1, negrita: Boolean = false) {
            g.font = letra(tam, negrita)
            val fm = g.fontMetrics
            partir(t, fm).forEach { l ->
                g.drawString(l, (w - fm.stringWidth(l)) / 2, y + fm.ascent)
                y += fm.height
            }
        }

        /**
         * Splits on single spaces. A word wider than the line stays on a line of its own and is
         * never broken, and an empty text yields one empty line.
         */
        private fun partir(t: String, fm: java.awt.FontMetrics): List<String> {
            val max = w - 2 * MARGEN
            val lineas = mutableListOf<String>()
            var actual = ""
            for (p in t.split(' ')) {
                val prueba = if (actual.isEmpty()) p else "$actual $p"
                // The isEmpty check always accepts the first word of a line, even if it is too
                // wide.
                if (fm.stringWidth(prueba) <= max || actual.isEmpty()) actual = prueba
                else { lineas += actual; actual = p }
            }
            return lineas + actual
        }

        /** Clave a la izquierda y valor a la derecha. */
        fun fila(k: String, v: String) {
            g.font = letra(1, false)
            val fm = g.fontMetrics
            g.drawString(k, MARGEN, y + fm.ascent)
            g.drawString(v, w - MARGEN - fm.stringWidth(v), y + fm.ascent)
            y += fm.height
        }

        fun linea() {
            // Rule: 8 dots of space, a 2-dot bar, then 8 more below it (10 counts the bar).
            y += 8
            g.fillRect(MARGEN, y, w - 2 * MARGEN, 2)
            y += 10
        }
    }
}
