package app.solvedor.pinzona.mikrotik

/** Una revisión/hallazgo: cuán grave es, en una línea y con el detalle. */
data class Revision(
    val nivel: Nivel,
    val titulo: String,
    val detalle: String,
)
