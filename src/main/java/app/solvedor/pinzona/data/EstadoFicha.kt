package app.solvedor.pinzona.data

/** Estado de una ficha en PinZona. */
enum class EstadoFicha(val titulo: String) {
    /**
     * tr runs once, when the enum is initialised, so titulo stays fixed afterward.
     */
    SIN_USAR(tr("Sin usar")),
    ACTIVA(tr("Activa")),
    VENCIDA(tr("Vencida"))
}
