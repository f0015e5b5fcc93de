package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Herramientas

// Pone en el router la zona horaria indicada
suspend fun ponerZonaPc(nomPc: String, zonaPc: String): String{
    // Only zonaPc reaches the router; nomPc is used just in the message.
    Diagnostico.api{ api ->
        Herramientas(api).ponerZona(zonaPc) }
    return "Zona $nomPc ($zonaPc)."
}
