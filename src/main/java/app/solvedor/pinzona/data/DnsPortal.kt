package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Herramientas

// Cambia la direccion del portal a "login.wifi"
suspend fun dnsPortal(): String{
    // The name is fixed here and repeated in the returned message.
    Diagnostico.api{ Herramientas(it).cambiarDns("login.wifi") }
    return "Dirección del portal: login.wifi"
}
