package app.solvedor.pinzona.instalador

/** Una radio del equipo. */
data class Radio(val nombre: String, val banda: Banda, val bandas: String)
