package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Registro
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.impresion.Imprimir
import app.solvedor.pinzona.impresion.Pdf
import app.solvedor.pinzona.impresion.datosFicha

/** Manda las fichas a la impresora o a un PDF. */
object Salida {

    /** Imprime las fichas y avisa a qué impresora fueron. */
    suspend fun imprimir(cola: List<Pair<String, PlanRouter?>>): String {
        // Fichas are numbered from 1 in queue order, so the first pair gets number 1.
        val datos = cola.mapIndexed { i, (mac, plan) -> datosFicha(mac, plan, i + 1) }
        Imprimir.fichas(datos, Estado.ficha, AjustesPc.impresora, AjustesPc.modo)
        // The message names the configured printer, else the system default, else a generic
        // phrase. It never names a printer that does not exist.
        val impresora = AjustesPc.impresora ?: Imprimir.porDefecto() ?: "la impresora"
        return "Mandé ${cola.size} ${if (cola.size == 1) "ficha" else "fichas"} a $impresora."
    }

    /**
     * En vez de imprimir: arma un PDF de las fichas y lo abre.
     * Solo en PinZona Pro.
     */
    suspend fun pdf(cola: List<Pair<String, PlanRouter?>>): String {
        // The check runs before any data is built, so without Pro no PDF is created and nothing is
        // logged.
        if (!Rt.esPro) throw Exception(
            "El PDF de fichas es de PinZona Pro.")
        val datos = cola.mapIndexed { i, (mac, plan) -> datosFicha(mac, plan, i + 1) }
        val r = Pdf.crear(datos, Estado.ficha)
        Registro.anotar("PDF de ${cola.size} fichas")
        Sistema.abrir(r.archivo)
        // "hoja" is used only when there is exactly one page. Zero pages still reads "hojas".
        return "PDF listo (${r.hojas} ${if (r.hojas == 1) "hoja" else "hojas"}): ${r.archivo.absolutePath}"
    }
}
