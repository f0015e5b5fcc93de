/*
 * Turns a list of ticket data and one shared print configuration into a single ESC/POS byte stream
 * for a thermal printer. conCorte wraps fichas with a paper-cut command, either once for the whole
 * batch or after every ticket. fichas resets the printer once, then writes each ticket top to
 * bottom using small stream helpers. Those helpers toggle alignment, bold and character size,
 * print a raster QR image, and strip accents so that the text fits ASCII.
 */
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

import java.io.ByteArrayOutputStream
import java.text.Normalizer

/**
 * Convierte fichas en bytes ESC/POS para impresoras térmicas.
 *
 * El texto se envía en ASCII, así que antes se limpia de acentos y eñes.
 */
object EscPos {

    /** Interlineado (ESC 3) usado en todo el ticket. */
    private const val AVANCE = 26

    /** Separación entre fichas, en milímetros. */
    @Volatile
    var separacionMm = 3

    /** Comando de pitido (ESC B). */
    val PITIDO = byteArrayOf(0x1B, 0x42, 2, 2)

    /**
     * With cadaUna each ticket is rendered as its own job, with its own reset, and cut separately;
     * the list must not be empty, because reduce throws on an empty list.
     */
    fun conCorte(lista: List<DatosFicha>, c: FichaConfig, cadaUna: Boolean, tipo: Int = 0): ByteArray {
        // Comando de corte según el tipo elegido
        val corte = when (tipo) {
            // GS V 1 is a partial cut.
            1 -> byteArrayOf(0x1D, 0x56, 1)
            // GS V 0 is a full cut.
            2 -> byteArrayOf(0x1D, 0x56, 0)
            // ESC i is the older single-byte partial cut.
            3 -> byteArrayOf(0x1B, 0x69)
            else -> byteArrayOf(0x1D, 0x56, 0x42, 0)
        }
        return if (cadaUna) {
            // Every chunk starts with ESC @, so each ticket's printer state is reset independently
            // of the previous one.
            lista.map { fichas(listOf(it), c) + corte }.reduce { a, b -> a + b }
        } else {
            fichas(lista, c) + corte
        }
    }

    fun fichas(lista: List<DatosFicha>, c: FichaConfig): ByteArray {
        val b = ByteArrayOutputStream()
        // Width in dots for an 80 mm head; any other paper uses 384. With the standard 12-dot font
        // this gives 576/12 = 48 or 384/12 = 32 columns.
        val ancho = if (c.papel == Papel.MM80) 576 else 384
        val cols = if (c.papel == Papel.MM80) 48 else 32

        b.w(0x1B, 0x40)          // inicializar impresora
        b.w(0x1B, 0x33, AVANCE)  // interlineado

        lista.forEachIndexed { n, f ->
            val minima = c.plantilla == Plantilla.MINIMA

            b.centro()
            // GS ! 17 (0x11) doubles width and height; the minimal template uses 1 (0x01), which
            // doubles height only.
            b.negrita(true); b.tam(if (minima) 1 else 17); b.txt(c.titulo.uppercase()); b.tam(0); b.negrita(false)
            if (c.verSubtitulo) b.txt(c.subtitulo)
            if (c.verRed) b.txt("Red WiFi: ${c.redWifi}")

            if (!minima) {
                b.linea(cols)
                b.txt(if (f.clave != null) "USUARIO" else "TU CODIGO")
            }
            b.negrita(true)
            // GIGANTE uses 34 (0x22), triple width and height; NORMAL and GRANDE share the same
            // size and differ only in how the code text is formatted on the next line.
            b.tam(when (c.tamanoCodigo) { TamanoCodigo.NORMAL -> 17; TamanoCodigo.GRANDE -> 17; TamanoCodigo.GIGANTE -> 34 })
            b.txt(if (c.tamanoCodigo == TamanoCodigo.NORMAL) f.codigo else Fmt.codigo(f.codigo))
            b.tam(0); b.negrita(false)

            // Con clave: el código se imprime como usuario y la clave debajo.
            if (f.clave != null) {
                b.txt("CLAVE")
                b.negrita(true); b.tam(17); b.txt(f.clave); b.tam(0); b.negrita(false)
            }

            // Plantilla mínima: plan en negrita bajo el código
            if (minima && c.verPlan) { b.negrita(true); b.txt(f.plan); b.negrita(false) }

            if (c.verQr) {
                // The side is in dots and must not exceed the paper width, since the QR is centred
                // inside it.
                val lado = if (c.plantilla == Plantilla.QR_GRANDE) 300 else 200
                b.qr(Rt.enlaceQr(f.dns, f.codigo), lado, ancho)
                if (c.verInstrucciones) b.txt("Escanealo para conectarte")
            }

            val filas = buildList {
                if (c.verPlan && !minima) add("Plan" to f.plan)
                if (c.verPrecio && f.precio != null) add("Precio" to f.precio)
                if (c.verVelocidad && f.velocidad != null) add("Velocidad" to f.velocidad)
                if (c.verFecha && f.fecha != null) add("Fecha" to f.fecha)
                if (c.verVendedor && f.vendedor != null) add("Vendio" to f.vendedor)
                if (c.verNumero) add("Ficha" to "# ${f.numero.toString().padStart(4, '0')}")
                if (c.verDns) add("Entra en" to c.dns)
            }
            // The separator and left alignment are emitted only when at least one detail row is
            // shown.
            if (filas.isNotEmpty()) {
                b.linea(cols)
                b.izq()
                filas.forEach { (k, v) -> b.fila(cols, k, v) }
                b.centro()
            }

            if (c.verVigencia && f.vigencia != null) { b.txt(f.vigencia) }
            if (c.verMensaje || c.verTelefono) {
                b.linea(cols)
                if (c.verMensaje) { b.negrita(true); b.txt(c.mensaje); b.negrita(false) }
                if (c.verTelefono) b.txt("WhatsApp: ${c.telefono}")
            }
            if (c.verMarca) b.txt("Hecho con PinZona")

            if (n < lista.lastIndex) {
                // 8 puntos por milímetro, avance ESC J
                val pts = (separacionMm * 8).coerceIn(8, 160)
                b.w(0x1B, 0x4A, pts)
                // cols/2 copies of "- " give exactly cols characters, for example 24 × 2 = 48 on
                // 80 mm paper.
                if (!minima) { b.centro(); b.txt("- ".repeat(cols / 2)); b.w(0x1B, 0x4A, pts) }
            }
            b.izq()
        }
        // ESC d feeds whole lines, clamped to 0..30.
        b.w(0x1B, 0x64, c.avanceFinal.coerceIn(0, 30)) // avance final en líneas
        return b.toByteArray()
    }

    private fun ByteArrayOutputStream.qr(texto: String, lado: Int, ancho: Int) {
        val m = QRCodeWriter().encode(
            texto,
            BarcodeFormat.QR_CODE,
            lado,
            lado,
            mapOf(EncodeHintType.MARGIN to 1)
        )
        // Raster rows are packed 8 dots per byte, so 576 dots gives 72 bytes per row.
        val bytesFila = ancho / 8
        // Left padding that centres the code, for example (576 − 300) / 2 = 138 dots.
        val margen = (ancho - lado) / 2
        // Comando raster GS v 0
        write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
            (bytesFila and 0xFF).toByte(), (bytesFila shr 8).toByte(),
            (lado and 0xFF).toByte(), (lado shr 8).toByte()))
        for (y in 0 until lado) {
            val fila = ByteArray(bytesFila)
            for (x in 0 until lado) {
                if (m.get(x, y)) {
                    val px = x + margen
                    // Bits are most significant first, so dot 138 sets bit 0x20 of byte 17.
                    fila[px / 8] = (fila[px / 8].toInt() or (0x80 shr (px % 8))).toByte()
                }
            }
            write(fila, 0, bytesFila)
        }
    }

    private fun ByteArrayOutputStream.w(vararg x: Int) { x.forEach { write(it) } }
    private fun ByteArrayOutputStream.txt(t: String) {
        // After cleaning, any character still outside ASCII is encoded as '?'.
        write((t.limpio() + "\n").toByteArray(Charsets.US_ASCII))
    }
    private fun ByteArrayOutputStream.centro() = w(0x1B, 0x61, 1)
    private fun ByteArrayOutputStream.izq() = w(0x1B, 0x61, 0)
    private fun ByteArrayOutputStream.negrita(on: Boolean) = w(0x1B, 0x45, if (on) 1 else 0)
    private fun ByteArrayOutputStream.tam(n: Int) = w(0x1D, 0x21, n)
    private fun ByteArrayOutputStream.linea(cols: Int) = txt("-".repeat(cols))

    private fun ByteArrayOutputStream.fila(cols: Int, k: String, v: String) {
        val kk = k.limpio(); val vv = v.limpio()
        // Pads with spaces so the value ends at the right margin, for example "Plan" and "1 hora"
        // on 32 columns get 22 spaces; if the text is too long, one space is kept and the printer
        // wraps the line.
        txt(kk + " ".repeat((cols - kk.length - vv.length).coerceAtLeast(1)) + vv)
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex then
     * removes; the inverted punctuation marks have no decomposition, so they are replaced
     * directly.
     */
    private fun String.limpio(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace('¡', '!').replace('¿', '?')
            .replace("ñ", "n").replace("Ñ", "N")
}
