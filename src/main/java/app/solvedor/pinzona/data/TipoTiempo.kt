package app.solvedor.pinzona.data

/**
 * Forma en que avanza un bloque de tiempo.
 */
enum class TipoTiempo(val titulo: String, val ayuda: String) {
    /** Solo corre mientras está conectado. */
    USO(tr("Tiempo pausado"), tr("Solo corre mientras est\u00e1 conectado")),

    /** Corre desde que se conecta, aunque se desconecte. */
    VIGENCIA(tr("Tiempo corrido"), tr("Corre desde que se conecta, aunque se desconecte"));
}
