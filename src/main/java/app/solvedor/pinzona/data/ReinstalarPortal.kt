/*
 * Reinstalls the captive portal through the router API, titled from the current record, and
 * returns the steps taken or throws them.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.PortalConfig
import app.solvedor.pinzona.mikrotik.Portal
import app.solvedor.pinzona.ui.Estado

// Manda a reescribir el portal cautivo
suspend fun reinstalarPortal(): String{
    // A blank title falls back to "WiFi".
    val r = Diagnostico.api{ api -> Portal(api).instalar(PortalConfig(Estado.ficha.titulo.ifBlank{"WiFi"}), true) }
    // On failure, the joined steps become the exception message.
    if (r.ok) return "Portal reinstalado: ${r.pasos.joinToString(". ")}"; throw Exception(r.pasos.joinToString(". "))
}
