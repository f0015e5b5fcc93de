package app.solvedor.pinzona.data

/** Estado real de una ficha. */
enum class EstadoReal(val titulo: String) {
    SIN_USAR(tr("Sin usar")),
    /**
     * ACTIVA shows "Conectada" here, not "Activa" as in EstadoFicha.
     */
    ACTIVA(tr("Conectada")),
    EN_USO(tr("Con saldo")),
    VENCIDA(tr("Vencida"))
}
