package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.FichaReal

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** Informes de ventas en Excel (.xlsx) para abrirlos fuera de PinZona. */
object Informes {

    /**
     * Una hoja con las fichas vendidas de [lista] (una fila por ficha) bajo el
     * título del período. Queda en Descargas con un nombre con fecha.
     */
    fun ventasExcel(lista: List<FichaReal>, titulo: String): File {
        // 12-hour time with AM/PM markers from the default locale.
        val fecha = DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm a")
        // Named to the second, so two exports in the same second write to the same file.
        val archivo = File(
            Sistema.descargas,
            "PinZona-ventas-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.xlsx",
        )
        XSSFWorkbook().use { libro ->
            val hoja = libro.createSheet("Ventas")
            // Row 0 is the title and row 1 the headers, so ficha n lands in row n + 2.
            hoja.createRow(0).createCell(0).setCellValue("Ventas: $titulo (${lista.size} fichas)")
            val columnas = listOf("Código", "Plan", "Estado", "Usado", "Límite", "USD", "Bs", "Creada", "Vendedor")
            val enc = hoja.createRow(1)
            columnas.forEachIndexed { i, t -> enc.createCell(i).setCellValue(t) }
            lista.forEachIndexed { n, f ->
                val r = hoja.createRow(n + 2)
                r.createCell(0).setCellValue(f.codigo)
                r.createCell(1).setCellValue(f.plan)
                r.createCell(2).setCellValue(f.estado.titulo)
                r.createCell(3).setCellValue(f.usado)
                r.createCell(4).setCellValue(f.limite)
                // Montos como números, para que se puedan sumar en la hoja.
                f.usd?.let { r.createCell(5).setCellValue(it) }
                f.bs?.let { r.createCell(6).setCellValue(it) }
                r.createCell(7).setCellValue(f.creada?.format(fecha).orEmpty())
                r.createCell(8).setCellValue(f.vendedor.orEmpty())
            }
            // Width is in 1/256 of a character, so each column is about 14 characters wide.
            columnas.indices.forEach { hoja.setColumnWidth(it, 14 * 256) }
            // Written inside use, before the workbook is closed.
            archivo.outputStream().use { libro.write(it) }
        }
        return archivo
    }
}
