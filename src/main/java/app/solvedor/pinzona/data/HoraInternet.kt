package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Herramientas

// Pone la hora automatica sacada de internet
suspend fun horaInternet(): String{
    // The success text returns only if the api block completes without throwing.
    Diagnostico.api{ api -> Herramientas(api).horaPorInternet() }
    return "Hora por internet activada."
}
