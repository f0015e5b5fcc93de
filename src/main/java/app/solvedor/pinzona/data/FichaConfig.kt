/*
 * Holds the immutable settings for a thermal ticket: template, paper, printed texts, a switch per
 * block, PDF sheet options and print behavior. conPlantilla returns a copy with a template's
 * preset switches, and largoMm adds fixed millimeter heights for the visible blocks to estimate
 * ticket length. Changes go through copy, so the receiver is left unchanged.
 */
package app.solvedor.pinzona.data

// Apariencia + contenido de la ficha térmica.
data class FichaConfig(
    val plantilla: Plantilla = Plantilla.CLASICA,
    val papel: Papel = Papel.MM58,

    // --- Apariencia ---
    val titulo: String = "Mi Zona WiFi",
    val subtitulo: String = tr("¡Internet rápido por Starlink!"),
    val redWifi: String = "MiZona_WiFi",
    val mensaje: String = tr("Conserva tu ficha mientras la uses"),
    val dns: String = "zona.wifi",
    val telefono: String = "0414-000.00.00",
    val tamanoCodigo: TamanoCodigo = TamanoCodigo.GRANDE,
    val moneda: Moneda = Moneda.AMBAS,

    // --- Visibilidad de bloques ---
    val verLogo: Boolean = false,
    val verSubtitulo: Boolean = true,
    val verRed: Boolean = true,
    val verQr: Boolean = true,
    val verPlan: Boolean = true,
    val verPrecio: Boolean = true,
    val verVelocidad: Boolean = false,
    val verVigencia: Boolean = true,
    val verInstrucciones: Boolean = true,
    val verFecha: Boolean = true,
    val verVendedor: Boolean = false,
    val verTelefono: Boolean = true,
    val verMensaje: Boolean = true,
    val verNumero: Boolean = false,
    val verDns: Boolean = false,
    val verMarca: Boolean = false,

    // --- PDF de trabajo (la HOJA, no la ficha): agrupación, encabezado y pie ---
    val pdfPorHoja: Int = 24,
    val verPdfEncabezado: Boolean = false,
    val pdfEncabezado: String = tr("Fichas WiFi"),
    val verPdfPie: Boolean = false,
    val pdfPie: String = "",
    val verPdfNumPagina: Boolean = true,

    // --- Operación ---
    val avanceFinal: Int = 3,
    val pitido: Boolean = true,
    val pitidoImpresora: Boolean = false,
) {
    // Coloca una plantilla lista para usar sin modificar los textos:
    // solo cambian la plantilla y algunos interruptores de bloque.
    fun conPlantilla(p: Plantilla): FichaConfig = when (p) {
        // MINIMA forces the GRANDE code size and hides every block except the plan line; the texts
        // stay as they were.
        Plantilla.MINIMA -> copy(
            plantilla = p, tamanoCodigo = TamanoCodigo.GRANDE,
            verLogo = false, verSubtitulo = false, verRed = false, verQr = false,
            verPlan = true, verPrecio = false, verVelocidad = false, verVigencia = false,
            verInstrucciones = false, verFecha = false, verVendedor = false, verTelefono = false,
            verMensaje = false, verNumero = false, verDns = false, verMarca = false
        )
        // CLASICA only sets the switches listed here, so verLogo, verVelocidad, verVendedor,
        // verNumero, verDns, verMarca and tamanoCodigo keep their current values.
        Plantilla.CLASICA -> copy(
            plantilla = p,
            verSubtitulo = true, verRed = true, verQr = true,
            verPlan = true, verPrecio = true, verVigencia = true,
            verInstrucciones = true, verFecha = true, verTelefono = true,
            verMensaje = true
        )
        // Like CLASICA, unlisted switches are inherited; largoMm gives this template a taller QR
        // block.
        Plantilla.QR_GRANDE -> copy(
            plantilla = p,
            verSubtitulo = false, verRed = true, verQr = true,
            verPlan = true, verPrecio = false, verVigencia = true,
            verInstrucciones = true, verFecha = false, verTelefono = false,
            verMensaje = false
        )
    }

    // Altura estimada de la ficha en milímetros.
    fun largoMm(): Int {
        // Base margin; the title line below is always counted.
        var mm = 3
        if (verLogo) mm += 12
        mm += 6 // título
        if (verSubtitulo) mm += 4
        if (verRed) mm += 4
        // The code line is always printed, so it always adds 3 mm plus the height for its size.
        mm += 3 + when (tamanoCodigo) {
            TamanoCodigo.NORMAL -> 7
            TamanoCodigo.GRANDE -> 9
            TamanoCodigo.GIGANTE -> 12
        }
        // A QR is 42 mm only under QR_GRANDE, otherwise 26 mm.
        if (verQr) mm += if (plantilla == Plantilla.QR_GRANDE) 42 else 26
        if (verQr && verInstrucciones) mm += 4
        if (verMarca) mm += 3

        // Una línea de 4 mm por cada dato visible.
        val informacion = listOf(
            verPlan, verPrecio, verVelocidad, verVigencia, verFecha, verVendedor, verTelefono, verMensaje, verNumero, verDns
        )
        // With the defaults, plan, precio, vigencia, fecha, telefono and mensaje are on: 6 lines,
        // 24 mm.
        mm += 4 * informacion.count { it }
        // Un separador de 3 mm por cada grupo con algún bloque visible.
        val grupos = listOf(verQr || verRed, verPrecio || verVelocidad || verFecha || verNumero || verDns, verMensaje || verTelefono)
        // Plan and vigencia belong to no group, so they add lines but never a separator.
        mm += 3 * grupos.count { it }
        // Defaults trace to 3+6+4+4+12+26+4+24+9 = 92 mm.
        return mm
    }
}
