package app.solvedor.pinzona.data

/* ---------------- Tamaño de impresión (códigos) ---------------- */

/** Tamaño de los códigos al imprimir. */
enum class TamanoCodigo(val titulo: String, val sp: Int) {
    /**
     * sp sets the size of the printed codes and grows from NORMAL to GIGANTE.
     */
    NORMAL(tr("Normal"), 24), GRANDE(tr("Grande"), 30), GIGANTE(tr("Gigante"), 38)
}
