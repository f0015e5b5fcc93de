// Impresora de prueba (stand-in): no hay impresora real en esta máquina. Es un servicio de javax.print
// que la propia búsqueda de la app encuentra (registrado en recursos/META-INF/services) y que guarda lo
// que recibe en una carpeta (-Dimpresora.carpeta, por defecto target/impresora): los bytes ESC/POS
// tal cual en .bin, y cada página de un Pageable o Printable (fichas como imagen, hoja PDF) en .png.
package impresora

import java.awt.Color
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Pageable
import java.awt.print.Printable
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.print.Doc
import javax.print.DocFlavor
import javax.print.DocPrintJob
import javax.print.PrintException
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.ServiceUIFactory
import javax.print.attribute.Attribute
import javax.print.attribute.AttributeSet
import javax.print.attribute.HashPrintJobAttributeSet
import javax.print.attribute.HashPrintServiceAttributeSet
import javax.print.attribute.PrintJobAttributeSet
import javax.print.attribute.PrintRequestAttributeSet
import javax.print.attribute.PrintServiceAttribute
import javax.print.attribute.PrintServiceAttributeSet
import javax.print.attribute.standard.PrinterName
import javax.print.event.PrintJobAttributeListener
import javax.print.event.PrintJobListener
import javax.print.event.PrintServiceAttributeListener

/** Lo que javax.print consulta: una sola impresora, que también es la predeterminada. */
class BuscarImpresora : PrintServiceLookup() {
    /**
     * The attributes are ignored and only the flavor filters the result. A PrintServiceLookup is
     * meant to return only the services that support both the flavor and the attributes.
     */
    override fun getPrintServices(flavor: DocFlavor?, attributes: AttributeSet?): Array<PrintService> =
        if (flavor == null || ImpresoraPrueba.isDocFlavorSupported(flavor)) arrayOf(ImpresoraPrueba) else emptyArray()
    override fun getPrintServices(): Array<PrintService> = arrayOf(ImpresoraPrueba)
    override fun getMultiDocPrintServices(flavors: Array<out DocFlavor>?, attributes: AttributeSet?) =
        emptyArray<javax.print.MultiDocPrintService>()
    override fun getDefaultPrintService(): PrintService = ImpresoraPrueba
}

object ImpresoraPrueba : PrintService {
    const val NOMBRE = "Impresora de prueba"
    /** Puntos por pulgada al pasar las páginas a PNG: los de una térmica. */
    private const val PPP = 203.0
    private val sabores = arrayOf(
        DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE,
    )
    private val numero = AtomicInteger()

    /** Se lee en cada trabajo, así una prueba puede cambiarla. */
    fun carpeta(): File = File(System.getProperty("impresora.carpeta", "target/impresora")).apply { mkdirs() }

    override fun getName() = NOMBRE
    override fun createPrintJob(): DocPrintJob = Trabajo()
    override fun getSupportedDocFlavors() = sabores.clone()
    override fun isDocFlavorSupported(flavor: DocFlavor?) = flavor in sabores
    override fun getAttributes(): PrintServiceAttributeSet = HashPrintServiceAttributeSet(PrinterName(NOMBRE, null))
    @Suppress("UNCHECKED_CAST")
    override fun <T : PrintServiceAttribute?> getAttribute(category: Class<T>?): T? =
        if (category == PrinterName::class.java) PrinterName(NOMBRE, null) as T else null
    override fun getSupportedAttributeCategories() = emptyArray<Class<*>>()
    override fun isAttributeCategorySupported(category: Class<out Attribute>?) = false
    override fun getDefaultAttributeValue(category: Class<out Attribute>?): Any? = null
    override fun getSupportedAttributeValues(category: Class<out Attribute>?, flavor: DocFlavor?, attributes: AttributeSet?): Any? = null
    // Acepta cualquier tamaño de papel y cualquier otro atributo.
    override fun isAttributeValueSupported(attrval: Attribute?, flavor: DocFlavor?, attributes: AttributeSet?) = true
    override fun getUnsupportedAttributes(flavor: DocFlavor?, attributes: AttributeSet?): AttributeSet? = null
    override fun getServiceUIFactory(): ServiceUIFactory? = null
    override fun addPrintServiceAttributeListener(listener: PrintServiceAttributeListener?) {}
    override fun removePrintServiceAttributeListener(listener: PrintServiceAttributeListener?) {}
    override fun toString() = NOMBRE

    private class Trabajo : DocPrintJob {
        override fun getPrintService(): PrintService = ImpresoraPrueba
        override fun getAttributes(): PrintJobAttributeSet = HashPrintJobAttributeSet()
        /**
         * Listeners are dropped here, so a PrintJobListener never hears that the job ended. A
         * javax.print job reports such events to its registered listeners.
         */
        override fun addPrintJobListener(listener: PrintJobListener?) {}
        override fun removePrintJobListener(listener: PrintJobListener?) {}
        override fun addPrintJobAttributeListener(listener: PrintJobAttributeListener?, attributes: PrintJobAttributeSet?) {}
        override fun removePrintJobAttributeListener(listener: PrintJobAttributeListener?) {}

        override fun print(doc: Doc, attributes: PrintRequestAttributeSet?) {
            val base = "trabajo-${System.currentTimeMillis()}-${numero.incrementAndGet()}"
            when (val datos = doc.printData) {
                is ByteArray -> File(carpeta(), "$base.bin").writeBytes(datos)
                is Pageable -> paginas(base) { i ->
                    if (datos.numberOfPages != Pageable.UNKNOWN_NUMBER_OF_PAGES && i >= datos.numberOfPages) null
                    else datos.getPageFormat(i) to datos.getPrintable(i)
                }
                is Printable -> paginas(base) { i -> PageFormat() to datos }
                else -> throw PrintException("La impresora de prueba no acepta ${doc.docFlavor}")
            }
        }

        /** Dibuja página por página hasta que no haya más, y guarda cada una en PNG. */
        private fun paginas(base: String, pagina: (Int) -> Pair<PageFormat, Printable>?) {
            var i = 0
            // Stops after 1000 pages even when the Pageable reports more or an unknown count,
            // where a real printer prints every page.
            while (i < 1000) {
                val (pf, p) = pagina(i) ?: return
                val esc = PPP / 72
                val img = BufferedImage(
                    maxOf(1, Math.round(pf.width * esc).toInt()), maxOf(1, Math.round(pf.height * esc).toInt()),
                    BufferedImage.TYPE_INT_RGB,
                )
                val g = img.createGraphics()
                g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height); g.color = Color.BLACK
                g.scale(esc, esc)
                val r = p.print(g, pf, i)
                g.dispose()
                if (r != Printable.PAGE_EXISTS) return
                ImageIO.write(img, "png", File(carpeta(), "$base-p${i + 1}.png"))
                i++
            }
        }
    }
}
