/*
 * Builds one status summary per router in Rt.routers; leer starts an IO task for each, and
 * awaitAll returns the summaries in list order. Each task opens the API, reads health, active
 * sessions and users, and tallies only users whose comment starts with PZ|. An exception inside a
 * task becomes an offline Resumen with a message chosen by exception type, so one failing router
 * does not fail awaitAll.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Hotspot
import app.solvedor.pinzona.mikrotik.RouterOsError
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Lee en paralelo qué pasa en cada router para mostrarlo junto, sin que
 *  un router caído trabe a los demás. */
object Panel {

    data class Resumen(
        val cfg: RouterConfig, val enLinea: Boolean, val remoto: Boolean,
        val conectados: Int, val vendidoHoyUsd: Double, val fichasHoy: Int, val listas: Int,
        val cpu: Int, val encendido: String, val error: String?
    )

    suspend fun leer(): List<Resumen> = coroutineScope {
        Rt.routers.map { c -> async(Dispatchers.IO) { uno(c) } }.awaitAll()
    }

    private suspend fun uno(c: RouterConfig): Resumen = withContext(Dispatchers.IO) {
        runCatching {
            Rt.abrirApi(c).use { api ->
                val remoto = Rt.porRemoto
                val h = Hotspot(api)
                val salud = h.info()
                val conectados = h.activos().size
                val hoy = LocalDate.now().toString()
                var listas = 0; var fichasHoy = 0; var usd = 0.0
                h.usuarios().forEach { u ->
                    if (u.comentario.startsWith("PZ|")) {
                        // The comment format is PZ|key=value|key=value. Parts without '=' or with
                        // an empty key are dropped, and a repeated key keeps its last value; for
                        // example, PZ|usd=1.5|x gives {usd=1.5}.
                        val nota = u.comentario.removePrefix("PZ|").split('|')
                            .mapNotNull { part -> val i = part.indexOf('='); if (i > 0) part.substring(0,i) to part.substring(i+1) else null }
                            .toMap()
                        // A voucher counts as used when its used time is non-blank and not "0s".
                        // Unused vouchers that are not disabled count as ready.
                        val usada = u.usado.isNotBlank() && u.usado != "0s"
                        if (!usada && !u.desactivado) listas++
                        if (usada) {
                            val d = (nota["creada"] ?: "")
                            // A voucher counts as sold today when its creada value starts with
                            // today's ISO date from LocalDate. A missing or non-numeric usd adds
                            // 0.
                            if (d.startsWith(hoy)) { fichasHoy++; usd += nota["usd"]?.toDoubleOrNull() ?: 0.0 }
                        }
                    }
                }
                Resumen(c, true, remoto, conectados, usd, fichasHoy, listas, salud.cpu, salud.encendido, null)
            }
        }.getOrElse { e ->
            val msg = when (e) {
                is SocketTimeoutException, is NoRouteToHostException ->
                    "No contesta en ${c.host}. " + if (c.tunel.isNotBlank()) "Revisa que tenga corriente e internet." else "Revisa que esté prendido y que esta PC esté en su red, o activa el acceso remoto."
                is ConnectException -> "${c.host} responde pero la API está apagada."
                is RouterOsError -> "El router dijo: ${e.message}"
                else -> e.message ?: "Sin conexión"
            }
            Resumen(c, false, false, 0, 0.0, 0, 0, 0, "", msg)
        }
    }
}
