package app.solvedor.pinzona.data

/** Tras imprimir un lote se refresca sin mostrar error; un fallo deja el
 *  caché como está. */
internal suspend fun refrescarCodigos() {
    // Same behaviour as refrescarSeguro; kept separate for the print-batch caller.
    runCatching { Rt.refrescar() }
}
