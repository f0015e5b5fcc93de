package app.solvedor.pinzona.data

// Suelta la IP del cliente DHCP del router para que pida una nueva.
suspend fun liberarIp(w: Map<String,String>): String{
    // A map lacking ".id" still sends release, with numbers left blank.
    Diagnostico.api{ it.comando("/ip/dhcp-client/release", mapOf("numbers" to (w[".id"]?:""))) }
    return "Listo: el router pidió una IP nueva. Espera 20 segundos y vuelve a revisar."
}
