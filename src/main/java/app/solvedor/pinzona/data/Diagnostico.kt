/*
 * Runs health checks on the configured hotspot router and holds a fixed catalog of common problems
 * with advice. revisar builds a list of Chequeo results. Each check opens its own short session
 * through api, which closes the session when done. A Chequeo may carry an optional fix. arreglar
 * runs that fix and turns its outcome, or any failure, into an (ok, message) pair for the screen.
 * The problemas list ties each symptom to check group names that revisar can be given.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Diagnóstico del hotspot:
 *  - revisar(): corre los chequeos de los grupos pedidos (todos si no se indican).
 *  - problemas: problemas frecuentes con los grupos a revisar y consejos prácticos.
 */
object Diagnostico {

    /**
     * Severity of a check result; revisar, as shown, sets only BIEN or MAL.
     */
    enum class Nivel { BIEN, AVISO, MAL, INFO }

    /**
     * One result row. arreglo is null when there is nothing to fix, and arreglar expects a
     * non-null arreglo.
     */
    data class Chequeo(
        val id: String,
        val grupo: String,
        val titulo: String,
        val nivel: Nivel,
        val detalle: String,
        // Arreglo opcional: texto del botón + función.
        val arreglo: Pair<String, suspend () -> String>? = null,
    )

    // Abre una sesión de API con el router configurado y la cierra al terminar.
    internal suspend fun <T> api(f: (RouterOsApi) -> T): T =
        withContext(Dispatchers.IO) {
            /**
             * Rt.cfg!! throws when cfg is null. use closes the session even when f throws, so the
             * exception reaches the caller without leaving the connection open.
             */
            Rt.abrirApi(Rt.cfg!!).use { f(it) }
        }

    // Corre los chequeos de los grupos pedidos (todos si es null), avisando el avance.
    suspend fun revisar(grupos: Set<String>? = null, avance: (String) -> Unit = {}): List<Chequeo> =
        withContext(Dispatchers.IO) {
            val chequeos = mutableListOf<Chequeo>()
            // A null set runs every group. A set without "router", such as {"dns"}, skips this
            // check.
            if (grupos == null || "router" in grupos) {
                avance("Conectando con el router…")
                chequeos += try {
                    // The empty block only opens and closes a session, so any failure to connect
                    // or log in surfaces as an exception here.
                    api { }
                    Chequeo("router", "router", "Conexión con el router", Nivel.BIEN, "PinZona entra al router.")
                } catch (e: Exception) {
                    // The exception text becomes the detail shown to the user. An exception with
                    // no message falls back to the generic text.
                    Chequeo("router", "router", "Conexión con el router", Nivel.MAL, e.message ?: "No se pudo")
                }
            }
            // Results keep the order in which the checks ran. The list is empty when no requested
            // group matched.
            chequeos
        }

    // Ejecuta el arreglo de un chequeo. Devuelve (ok, mensaje) con una explicación
    // en castellano cuando el usuario de la API no tiene permiso.
    // Cada arreglo cuenta un uso de la prueba de PinZona Master.
    suspend fun arreglar(c: Chequeo): Pair<Boolean, String> = try {
        // This runs before the fix, so a use is spent even if the fix then fails. If gastar
        // throws, the fix is skipped and the matching catch branch builds the reply.
        Master.gastar("doctor")
        // A null arreglo throws here and is reported as a failure by the last catch.
        val msg = c.arreglo!!.second.invoke()
        true to msg
    } catch (e: RouterOsError) {
        val m = e.message ?: ""
        // The match ignores case, so a router reply such as "not enough permissions" gets the
        // Winbox advice instead of the raw text.
        if (m.contains("permission", ignoreCase = true))
            false to "El usuario de PinZona no tiene permiso para esto. Hazlo con el admin en Winbox."
        else false to "El router dijo: ${e.message}"
    } catch (e: Exception) {
        // Any other exception becomes a failed result with its message, or the generic text when
        // it has none.
        false to (e.message ?: "No se pudo")
    }

    // ── Problemas frecuentes ──
    data class Problema(
        val id: String,
        val titulo: String,
        val sintoma: String,                 // "qué ve el cliente"
        val grupos: Set<String>,             // qué bloques de chequeos correr
        val consejos: List<String>,          // pasos prácticos orientativos
    )

    /**
     * Fixed catalog in display order. Each grupos set uses the same group strings that revisar
     * tests for and that Chequeo.grupo holds, such as "router".
     */
    val problemas = listOf(
        Problema("portal", "Los clientes no ven el portal", "Se conectan al WiFi pero no les sale la página para poner la ficha.",
            setOf("pc", "router", "hotspot", "portal", "dns"),
            listOf(
                "Que el cliente abra http://neverssl.com o la dirección del portal escrita a mano.",
                "Que olvide la red WiFi y se vuelva a conectar.",
                "Si usa datos móviles al mismo tiempo, que los apague: el teléfono se va por ahí.",
                "La dirección del portal debe ser una que NO exista en internet (como login.wifi)."
            )),
        Problema("sininternet", "Conectados pero sin internet", "Ya pusieron la ficha y no navegan.",
            setOf("router", "internet", "dns", "hotspot", "carga"),
            listOf(
                "Si el router tampoco tiene internet, el problema es el Starlink o el cable del puerto 1.",
                "Si el router sí tiene internet pero el cliente no, revisa que su ficha no esté vencida (pantalla Fichas).",
                "Reiniciar la antena Starlink (desenchufar 30 segundos) arregla muchos casos."
            )),
        Problema("hora", "Las fichas vencen a otra hora", "Las fichas de días se acaban antes o después de lo que deberían.",
            setOf("router", "hora"),
            listOf(
                "El router debe tener la zona horaria de tu país (la de esta PC) y la hora por internet.",
                "Las fichas que ya estaban en uso conservan el vencimiento que calcularon."
            )),
        Problema("starlink", "El Starlink no da internet", "El router no navega o se cae a cada rato.",
            setOf("router", "internet", "starlink"),
            listOf(
                "Revisa la app de Starlink: obstrucciones y que la antena esté en línea.",
                "El cable de Starlink va en el puerto 1 del MikroTik.",
                "Si el router tiene IP 192.168.1.x por internet, está detrás del router de Starlink: está bien.",
                "Desenchufa la antena 30 segundos si sale 'sin IP'."
            )),
        Problema("iphone", "El portal no salta solo (iPhone / Android)", "Hay que abrir el navegador a mano para ver el portal.",
            setOf("hotspot", "portal", "dns"),
            listOf(
                "Los archivos del portal deben estar completos (login, rlogin, redirect, status).",
                "En iPhone: Ajustes → WiFi → (i) → Desactivar 'Dirección privada' si se repite.",
                "La dirección del portal no debe ser un dominio real."
            )),
        Problema("lento", "El router está lento o se traba", "Todo va lento aunque haya pocos conectados.",
            setOf("router", "carga", "internet"),
            listOf(
                "Si la memoria libre es muy poca, reinicia el router en un momento sin clientes.",
                "Limita la velocidad de cada plan para que nadie se coma todo el ancho de banda.",
                "Mira la pantalla 'En vivo' para ver quién está consumiendo más."
            )),
        Problema("noentro", "No puedo entrar al router", "PinZona o Winbox no conectan.",
            setOf("pc", "router"),
            listOf(
                "La PC debe estar en la misma red del router (cable a un puerto 2-5 o su WiFi).",
                "Si la tarjeta de red tiene IP manual, ponla en automática (PinZona lo hace solo en Windows).",
                "Con 'Entrar a un router sin IP' (pantalla Routers) PinZona le pone una IP temporal a la PC."
            )),
    )
}
