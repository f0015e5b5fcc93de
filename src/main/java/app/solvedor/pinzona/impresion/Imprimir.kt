package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.data.FichaConfig

import java.awt.Toolkit
import java.awt.print.PrinterJob

import javax.print.DocFlavor
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobName

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable

/**
 * Imprime las fichas: en térmica (con comandos directos o como imagen),
 * en térmica Bluetooth o en una impresora normal sobre hoja carta.
 *
 * La lista de impresoras disponibles sale de javax.print.PrintService.
 */
object Imprimir {

    /**
     * Cómo se manda a la impresora. [titulo] y [ayuda] son los textos que
     * ve el usuario al escoger.
     */
    enum class Modo(val titulo: String, val ayuda: String) {
        TERMICA(
            "Térmica (recomendada)",
            "Para impresoras de tickets de 58 u 80 mm por USB. Manda los comandos directos.",
        ),
        TERMICA_IMAGEN(
            "Térmica como imagen",
            "Si la térmica imprime símbolos raros o nada, prueba esta.",
        ),
        HOJA(
            "Impresora normal (hoja carta)",
            "Imprime la hoja con varias fichas para recortar.",
        ),
        BLUETOOTH(
            "Térmica Bluetooth (Windows)",
            "Impresora de tickets por Bluetooth: se empareja una vez y PinZona la encuentra sola.",
        ),
    }

    fun impresoras(): List<PrintService> =
        PrintServiceLookup.lookupPrintServices(null, null).sortedBy { it.name }

    fun porDefecto(): String? = PrintServiceLookup.lookupDefaultPrintService()?.name

    /**
     * A null or unknown name falls back to the default printer. The exception is thrown only when
     * no printer exists at all.
     */
    private fun buscar(nombre: String?): PrintService =
        impresoras().firstOrNull { it.name == nombre }
            ?: PrintServiceLookup.lookupDefaultPrintService()
            ?: throw Exception("No hay ninguna impresora instalada en esta computadora. Instálala en Configuración → Impresoras.")

    /**
     * Imprime [lista] según [modo]. El avance y los pitidos salen de los
     * ajustes de esta computadora, no de [c0].
     */
    suspend fun fichas(
        lista: List<DatosFicha>,
        c0: FichaConfig,
        impresora: String?,
        modo: Modo,
    ) = withContext(Dispatchers.IO) {
        // With an empty list nothing is printed and there is no beep.
        if (lista.isEmpty()) return@withContext
        // Builds a copy with this computer's settings, so the caller's c0 is left unchanged.
        val c = c0.copy(
            avanceFinal = AjustesPc.avance,
            pitido = AjustesPc.pitido,
            pitidoImpresora = AjustesPc.pitidoImpresora,
        )
        // La separación entre fichas sale de los ajustes de esta computadora.
        EscPos.separacionMm = AjustesPc.separacion
        if (modo == Modo.BLUETOOTH) {
            // Bluetooth: los bytes ESC/POS van directo al puerto, sin PrintService.
            val com = AjustesPc.puertoBt
                ?: throw Exception("Escoge la impresora Bluetooth en Ajustes → Impresora.")
            Bluetooth.imprimir(com, bytes(AjustesPc, lista, c))
        } else {
            val ps = buscar(impresora)
            when (modo) {
                Modo.TERMICA -> {
                    val flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE
                    // Checks before creating the job, so the user gets a clear message instead of
                    // an unreadable print.
                    if (!ps.isDocFlavorSupported(flavor)) {
                        throw Exception("La impresora \"${ps.name}\" no acepta comandos directos. Escoge \"Térmica como imagen\" en Ajustes → Impresora.")
                    }
                    val attrs = HashPrintRequestAttributeSet().apply {
                        add(JobName("PinZona fichas", null))
                    }
                    ps.createPrintJob().print(SimpleDoc(bytes(AjustesPc, lista, c), flavor, null), attrs)
                }
                Modo.TERMICA_IMAGEN -> {
                    val imgs = lista.map { FichaImagen.dibujar(it, c) }
                    imagenes(imgs, c, ps)
                }
                // Kept only to make the when exhaustive, because BLUETOOTH never reaches this
                // branch.
                Modo.BLUETOOTH -> Unit // ya manejado arriba
                Modo.HOJA -> {
                    val archivo = java.io.File.createTempFile("pinzona", ".pdf")
                    // The temporary PDF is deleted only when the JVM exits, not after printing.
                    archivo.deleteOnExit()
                    val r = Pdf.crear(lista, c, archivo)
                    pdf(r.archivo, ps)
                }
            }
        }
        // The computer only beeps after printing returns without an exception.
        if (c.pitido) sonarPc()
    }

    /**
     * Pitido de la computadora. Si falla (por ejemplo, sin salida de audio)
     * se ignora, para no tumbar la impresión por culpa del sonido.
     */
    private fun sonarPc() {
        runCatching {
            Toolkit.getDefaultToolkit().beep()
        }
    }

    /**
     * Imprime un PDF de hoja completa en [ps].
     */
    fun pdf(archivo: java.io.File, ps: PrintService) {
        // The document stays open until print() returns, and is closed even if printing fails.
        Loader.loadPDF(archivo).use { doc ->
            val job = PrinterJob.getPrinterJob()
            job.printService = ps
            job.jobName = "PinZona fichas"
            job.setPageable(PDFPageable(doc))
            job.print()
        }
    }

    /**
     * Runs the lookup and the printing on the IO dispatcher, so a suspending caller is not
     * blocked.
     */
    suspend fun pdf(archivo: java.io.File, impresora: String?) = withContext(Dispatchers.IO) {
        pdf(archivo, buscar(impresora))
    }

    /**
     * Manda las imágenes al motor de impresión normal.
     */
    private fun imagenes(imgs: List<java.awt.image.BufferedImage>, c: FichaConfig, ps: PrintService) {
        // 72 pt / 203 dpi: puntos de página por punto de la imagen
        val escala = 0.35467980295566504
        val job = PrinterJob.getPrinterJob()
        job.printService = ps
        job.jobName = "PinZona fichas"
        val anchoPt = FichaImagen.ancho(c) * escala
        // Cada imagen es una página del trabajo, con su propia altura.
        job.setPageable(object : java.awt.print.Pageable {
            // One page per image. An empty list gives a job with no pages.
            override fun getNumberOfPages(): Int = imgs.size
            override fun getPageFormat(i: Int): java.awt.print.PageFormat {
                val pf = java.awt.print.PageFormat()
                val paper = java.awt.print.Paper()
                // The extra height is in image dots. The last page takes the final feed, and the
                // others take the separation from this computer's settings. For example, a
                // separation of 3 gives 48 dots, about 17.0 pt.
                val avance = if (i == imgs.lastIndex) c.avanceFinal * 30
                             else AjustesPc.separacion * 8 * 2
                val altoPt = (imgs[i].height + avance) * escala
                paper.setSize(anchoPt, altoPt)
                // The imageable area covers the whole paper so the driver adds no margins that
                // would shift or clip the ticket.
                paper.setImageableArea(0.0, 0.0, anchoPt, altoPt)
                pf.paper = paper
                return pf
            }
            override fun getPrintable(i: Int) = java.awt.print.Printable { g, pf, _ ->
                val g2 = g as java.awt.Graphics2D
                // Moves the origin to the imageable area before scaling, so the image starts at
                // its corner.
                g2.translate(pf.imageableX, pf.imageableY)
                g2.scale(escala, escala)
                g2.drawImage(imgs[i], 0, 0, null)
                java.awt.print.Printable.PAGE_EXISTS
            }
        })
        job.print()
    }

    /**
     * Los bytes que van a la térmica: las fichas (con corte si está pedido)
     * y, al final, el pitido cuando está prendido.
     */
    private fun bytes(aj: app.solvedor.pinzona.data.AjustesPc, lista: List<DatosFicha>, c: FichaConfig): ByteArray {
        val cuerpo = when {
            // Either cut option on its own is enough to take the path with cuts.
            aj.cortar || aj.cortarCada -> EscPos.conCorte(lista, c, aj.cortarCada, aj.tipoCorte)
            else -> EscPos.fichas(lista, c)
        }
        // The printer beep goes after the body and after any cut, so it sounds once at the end.
        val pitido = if (c.pitidoImpresora) EscPos.PITIDO else ByteArray(0)
        return cuerpo + pitido
    }
}
