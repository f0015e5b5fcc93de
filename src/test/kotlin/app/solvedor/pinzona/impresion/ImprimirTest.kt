package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.data.EstadoReal
import app.solvedor.pinzona.data.FichaConfig
import app.solvedor.pinzona.data.FichaReal
import app.solvedor.pinzona.ui.Salida
import impresora.ImpresoraPrueba
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ImprimirTest {
    @TempDir lateinit var dir: File

    private val lista = listOf("ABC12345", "XYZ98765").mapIndexed { i, c ->
        DatosFicha(c, "1 h", "1,00 $", null, "Se pausa al desconectarte", "05/03/2024 3:07 PM", null, i + 1, "zona.wifi")
    }

    /** Imprime en la impresora de prueba y devuelve los archivos que dejó. */
    private fun imprimir(modo: Imprimir.Modo): List<File> {
        // The test printer writes its output into the folder named by this property.
        System.setProperty("impresora.carpeta", dir.path)
        runBlocking { Imprimir.fichas(lista, FichaConfig(), ImpresoraPrueba.NOMBRE, modo) }
        return dir.listFiles()!!.sortedBy { it.name }
    }

    @Test
    fun termicaMandaEscPos() {
        val b = imprimir(Imprimir.Modo.TERMICA).single { it.extension == "bin" }.readBytes()
        // ESC @ (0x1B 0x40) resets the printer before anything else is sent.
        assertEquals(listOf<Byte>(0x1B, 0x40), b.take(2))
        // ISO-8859-1 maps every byte to one character, so the raw ESC/POS bytes decode without
        // loss.
        val texto = String(b, Charsets.ISO_8859_1)
        // Codes are printed in groups of four separated by a space.
        assertTrue("ABC1 2345" in texto && "XYZ9 8765" in texto)
    }

    @Test
    fun termicaImagenUnaPaginaPorFicha() {
        val pags = imprimir(Imprimir.Modo.TERMICA_IMAGEN)
        // Two fichas give two PNG pages.
        assertEquals(2, pags.count { it.extension == "png" })
        assertEquals(FichaImagen.ancho(FichaConfig()), ImageIO.read(pags[0]).width)
    }

    @Test
    fun hojaPasaPorElPdf() {
        val pags = imprimir(Imprimir.Modo.HOJA)
        assertEquals(1, pags.size)
        // A letter sheet is 8.5 inches wide; at 203 dpi that is about 1725.5 px, checked to within
        // 1 px.
        assertEquals(8.5 * 203, ImageIO.read(pags[0]).width.toDouble(), 1.0)
    }

    @Test
    fun bluetoothSoloEnWindows() {
        // Sets a Bluetooth printer on COM5; printing to it off Windows must fail with an
        // IllegalStateException.
        AjustesPc.ponerBt("COM5", "Térmica BT")
        val e = assertThrows<IllegalStateException> { imprimir(Imprimir.Modo.BLUETOOTH) }
        assertTrue("sólo en Windows" in e.message!!)
    }

    @Test
    fun pdfConLosCodigos() {
        // Sin cuenta Pro el PDF se niega; el PDF mismo se revisa por Pdf.crear.
        val e = assertThrows<Exception> { runBlocking { Salida.pdf(listOf("ABC12345" to null)) } }
        assertEquals("El PDF de fichas es de PinZona Pro.", e.message)
        val r = runBlocking { Pdf.crear(lista, FichaConfig(), File(dir, "f.pdf")) }
        Loader.loadPDF(r.archivo).use { doc ->
            assertEquals(1, doc.numberOfPages)
            val t = PDFTextStripper().getText(doc)
            assertTrue("ABC12345" in t && "XYZ98765" in t)
        }
    }

    @Test
    fun excelConLasVentas() {
        val v = FichaReal("*1", "ABC12345", "1 hora", EstadoReal.VENCIDA, "1h", "1h", 1.0, 40.0, null, "Ana", true)
        val f = Informes.ventasExcel(listOf(v), "Hoy")
        XSSFWorkbook(f).use { l ->
            val h = l.getSheetAt(0)
            // Data starts on row 2, and lastRowNum 2 shows the single sale is the only data row;
            // column 6 holds 40.0.
            assertEquals("ABC12345", h.getRow(2).getCell(0).stringCellValue)
            assertEquals(40.0, h.getRow(2).getCell(6).numericCellValue)
            assertEquals(2, h.lastRowNum)
        }
    }
}
