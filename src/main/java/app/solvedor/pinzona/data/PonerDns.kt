package app.solvedor.pinzona.data

// Pone los DNS 8.8.8.8 y 8.8.4.4 en el router
suspend fun ponerDns(): String{
    // Both servers go in one comma-separated value, and allow-remote-requests lets clients query
    // the router.
    Diagnostico.api{ it.comando("/ip/dns/set", mapOf("servers" to "8.8.8.8,8.8.4.4", "allow-remote-requests" to "yes")) }
    return "DNS 8.8.8.8 y 8.8.4.4 puestos."
}
