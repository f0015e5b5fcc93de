/*
 * Lays a list of fichas out as Letter-size PDF pages, one ficha per cell of a grid. crear picks
 * the grid and works out the cell size that remains after the margins and the header and footer
 * bands. It then draws each page's header, footer and dashed cell borders, and calls dibujar for
 * each ficha. dibujar stacks the content downward using a y measured from the page top, and
 * centrado flips that y to PDF's bottom-up origin with H - y. QR images are cached per document,
 * keyed by link text.
 */
package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.FichaConfig
import app.solvedor.pinzona.data.Rt
import java.awt.Color
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * Genera el PDF de fichas con PDFBox en hojas Carta.
 *
 * Cada ficha ocupa una celda de una rejilla (3×4, 4×6 o 5×8 según las
 * fichas por hoja), marcada con un borde punteado para recortarla. Los
 * textos se escriben como texto PDF y las imágenes QR se reutilizan cuando
 * el mismo enlace aparece varias veces.
 */
object Pdf {

    private const val W = 612f          // Carta: los 72 puntos son 1 pulgada
    private const val H = 792f
    private const val MARGEN = 28f      // ~1 cm de margen

    private val fTitulo = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
    private val fCodigo = PDType1Font(Standard14Fonts.FontName.COURIER_BOLD)
    private val fTexto = PDType1Font(Standard14Fonts.FontName.HELVETICA)

    data class Resultado(val archivo: File, val hojas: Int)

    /**
     * Convierte las fichas en un PDF y lo deja en `destino` (o en Descargas
     * con un nombre con fecha). `alAvanzar` recibe (hoja_actual,
     * total_de_hojas) para la barra de progreso.
     */
    suspend fun crear(
        fichas: List<DatosFicha>,
        c: FichaConfig,
        destino: File? = null,
        alAvanzar: (hoja: Int, total: Int) -> Unit = { _, _ -> },
    ): Resultado = withContext(Dispatchers.Default) {
        val (columnas, filas) = rejilla(c.pdfPorHoja)
        val porHoja = columnas * filas
        // Header and footer bands are reserved only when something will be printed in them, and
        // they shrink the cell height.
        val enc = if (c.verPdfEncabezado && c.pdfEncabezado.isNotBlank()) 22f else 0f
        val pie = if ((c.verPdfPie && c.pdfPie.isNotBlank()) || c.verPdfNumPagina) 18f else 0f
        val area = H - 2 * MARGEN
        val celdaW = (W - 2 * MARGEN) / columnas
        // Example with a 3×4 grid and both bands: celdaH = (736 - 22 - 18) / 4 = 174; without the
        // bands it is 736 / 4 = 184.
        val celdaH = (area - enc - pie) / filas
        // This is a ceiling division over the grid's capacity, not over pdfPorHoja. For example,
        // 25 fichas with 12 per page give (25 + 11) / 12 = 3 pages. An empty list gives 0 pages.
        val hojas = (fichas.size + porHoja - 1) / porHoja

        val archivo = destino ?: File(
            Sistema.descargas,
            "PinZona-fichas-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.pdf",
        )
        PDDocument().use { doc ->
            val qrs = HashMap<String, PDImageXObject>()
            for (h in 0 until hojas) {
                val pagina = PDPage(PDRectangle.LETTER)
                doc.addPage(pagina)
                PDPageContentStream(doc, pagina).use { cs ->
                    cs.setNonStrokingColor(Color.BLACK)
                    if (enc > 0) centrado(cs, c.pdfEncabezado, fTitulo, 12f, W / 2, MARGEN + 12f, W - 2 * MARGEN)
                    // When both parts are present the footer reads, for example, "pie  ·  Hoja 1
                    // de 3". When neither is present it is empty and nothing is drawn.
                    val avisos = listOfNotNull(
                        if (!c.verPdfPie || c.pdfPie.isBlank()) null else c.pdfPie,
                        if (!c.verPdfNumPagina) null else "Hoja ${h + 1} de $hojas",
                    ).joinToString("  ·  ")
                    if (avisos.isNotEmpty()) {
                        cs.setNonStrokingColor(Color(90, 90, 90))
                        centrado(cs, avisos, fTexto, 9f, W / 2, H - 24f, W - 2 * MARGEN)
                        cs.setNonStrokingColor(Color.BLACK)
                    }
                    for (s in 0 until porHoja) {
                        val idx = h * porHoja + s
                        if (idx >= fichas.size) break
                        // Slots fill row by row. For example, s = 5 with 3 columns gives column 2,
                        // row 1.
                        val x = MARGEN + (s % columnas) * celdaW
                        val y = MARGEN + enc + (s / columnas) * celdaH
                        cs.setStrokingColor(Color(170, 170, 170))
                        cs.setLineWidth(0.6f)
                        cs.setLineDashPattern(floatArrayOf(3f, 3f), 0f)
                        // addRect takes the bottom-left corner in PDF coordinates, so the top-down
                        // y is flipped and the cell height subtracted.
                        cs.addRect(x, H - y - celdaH, celdaW, celdaH)
                        cs.stroke()
                        // Clearing the dash pattern keeps it from carrying over into anything
                        // dibujar strokes.
                        cs.setLineDashPattern(floatArrayOf(), 0f)
                        dibujar(doc, cs, fichas[idx], c, x, y, celdaW, celdaH, qrs)
                    }
                }
                // Progress is reported after each page's content stream is closed. It is reported
                // before the document is saved.
                alAvanzar(h + 1, hojas)
            }
            archivo.parentFile?.mkdirs()
            doc.save(archivo)
        }
        Resultado(archivo, hojas)
    }

    /**
     * Any value of 12 or less, including zero or a negative value, gives 3×4. So a setting of 10
     * still lays out 12 cells.
     */
    private fun rejilla(porHoja: Int): Pair<Int, Int> = when {
        porHoja <= 12 -> 3 to 4      // hasta 12 por hoja
        porHoja <= 24 -> 4 to 6      // hasta 24 por hoja
        else -> 5 to 8               // 40 por hoja
    }

    // --- plantilla de celda ---------------------------------------------

    private fun dibujar(
        doc: PDDocument, cs: PDPageContentStream, f: DatosFicha, c: FichaConfig,
        x: Float, yArriba: Float, w: Float, h: Float,
        qrs: HashMap<String, PDImageXObject>,
    ) {
        val cx = x + w / 2
        // With the heights crear computes, only the 5×8 grid falls under this threshold: 736 / 8 =
        // 92. The 4×6 grid still gets 116 even with both bands.
        val chico = h < 110f          // celdas bajas: sin QR, DNS ni red
        val conQr = c.verQr && !chico

        var y = yArriba + (if (chico) 14f else 18f)
        cs.setNonStrokingColor(Color.BLACK)
        val titulo = c.titulo.uppercase()
        centrado(cs, titulo, fTitulo, if (chico) 8.5f else 10.5f, cx, y, w - 8)
        y += if (chico) 4f else 6f

        if (conQr) {
            // Example for a 4×6 grid without bands: min(139, 122.7) × 0.38 ≈ 46.6. Larger cells
            // are capped at 70.
            val lado = (minOf(w, h) * 0.38f).coerceAtMost(70f)
            val texto = Rt.enlaceQr(c.dns, f.codigo)
            val img = qrs.getOrPut(texto) {
                LosslessFactory.createFromImage(doc, FichaImagen.qr(texto, 132))
            }
            // drawImage also takes the bottom edge, so the image's top lands at the running y.
            cs.drawImage(img, cx - lado / 2, H - y - lado, lado, lado)
            y += lado + 2f
        }

        // Example: the 4×6 grid is 139 points wide and so gets 15. The 3×4 grid, at about 185
        // points, gets 18.
        val grande = if (chico) 13f else if (w < 140f) 15f else 18f
        y += grande
        centrado(cs, f.codigo, fCodigo, grande, cx, y, w - 4)
        f.clave?.let { clave ->
            y += grande
            centrado(cs, "Clave: $clave", fCodigo, grande, cx, y, w - 4)
        }

        val tamLinea = if (chico) 7f else 8.5f
        val lineas = buildList {
            if (c.verPlan) add(f.plan)
            if (c.verPrecio && f.precio != null) add(f.precio)
            if (c.verDns && !chico) add("Entra en ${c.dns}")
            if (c.verNumero) add("# " + f.numero.toString().padStart(4, '0'))
            if (c.verRed && !chico) add("WiFi: ${c.redWifi}")
        }
        cs.setNonStrokingColor(Color(40, 40, 40))
        for (l in lineas) {
            y += tamLinea + 2.5f
            // A line whose baseline would come within 3 points of the cell bottom is skipped.
            // Because y keeps growing, every line after it is skipped too.
            if (y < yArriba + h - 3) centrado(cs, l, fTexto, tamLinea, cx, y, w - 8)
        }
    }

    // --- texto: centrado sobre la línea de base --------------------------

    // Quita los caracteres que la fuente no puede codificar.
    private fun seguro(t: String, f: PDFont): String = buildString {
        // Each character is tested on its own, so a single unsupported one is dropped and the rest
        // of the text is kept.
        for (ch in t) if (runCatching { f.encode(ch.toString()) }.isSuccess) append(ch)
    }

    /**
     * Font widths are in thousandths of the font size. For example, 500 units at 10 points is 5
     * points.
     */
    private fun ancho(t: String, f: PDFont, tam: Float): Float = f.getStringWidth(t) / 1000f * tam

    private fun ajustar(t0: String, f: PDFont, tam: Float, max: Float): String {
        val t = seguro(t0, f)
        if (ancho(t, f, tam) <= max) return t
        var s = t
        // Characters are removed one at a time until the text plus the ellipsis fits. At least 3
        // characters are always kept before the "...".
        while (s.length > 3 && ancho("$s...", f, tam) > max) s = s.dropLast(1)
        return "$s..."
    }

    private fun centrado(
        cs: PDPageContentStream, t: String, f: PDFont, tam: Float, cx: Float,
        yArriba: Float, max: Float,
    ) {
        val s = ajustar(t, f, tam, max)
        cs.beginText()
        cs.setFont(f, tam)
        // The x offset subtracts half the final text width so the text is centred on cx. yArriba
        // is treated as the baseline measured from the page top.
        cs.newLineAtOffset(cx - ancho(s, f, tam) / 2, H - yArriba)
        cs.showText(s)
        cs.endText()
    }
}
