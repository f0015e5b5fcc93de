/*
 * Fills b with the router version, model, ethernet link states and balancing state over one API
 * session.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

suspend fun leerBalanceo(b: Bal) = b.api().use { a ->
    val r = a.comando("/system/resource/print").first()
    b.version = (r["version"] ?: "").substringBefore(' ')
    // A failing or blank routerboard model falls back to board-name.
    b.modelo = runCatching { a.comando("/system/routerboard/print").firstOrNull()?.get("model") }
        .getOrNull()?.takeIf { it.isNotBlank() } ?: (r["board-name"] ?: "")
    b.puertos = a.comando("/interface/ethernet/print").map { (it["name"] ?: "") to (it["running"] == "true") }
    b.estado = Balanceo.estado(a)
}
