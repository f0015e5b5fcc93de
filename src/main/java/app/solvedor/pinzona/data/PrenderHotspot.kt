package app.solvedor.pinzona.data

// Prende un hotspot del router que estaba apagado.
suspend fun prenderHotspot(s: Map<String,String>): String{
    // A missing ".id" is sent as blank instead of skipping the command.
    Diagnostico.api{ it.comando("/ip/hotspot/set", mapOf(".id" to (s[".id"]?:""), "disabled" to "no")) }
    return "Hotspot prendido."
}
