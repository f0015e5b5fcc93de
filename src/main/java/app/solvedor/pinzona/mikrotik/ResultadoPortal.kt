package app.solvedor.pinzona.mikrotik

/** Resultado del portal: éxito, pasos seguidos y método usado. */
data class ResultadoPortal(val ok: Boolean, val pasos: List<String>, val metodo: String)
