package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.solvedor.pinzona.data.Admin
import app.solvedor.pinzona.data.Extras
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.instalador.Banda
import app.solvedor.pinzona.instalador.Canales
import app.solvedor.pinzona.instalador.Vecina

import kotlinx.coroutines.launch

// Lo que se hace desde esta PC: actualizar RouterOS y el firmware (con el admin del router), la
// prueba de velocidad y las redes WiFi vecinas.
@Composable
fun HerramientasPc() {
    val scope = rememberCoroutineScope()
    val trabajando = remember { mutableStateOf<String?>(null) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val versiones = remember { mutableStateOf<Extras.Versiones?>(null) }
    val vel = remember { mutableStateOf<Extras.Velocidad?>(null) }
    val vecinas = remember { mutableStateOf<List<Vecina>?>(null) }
    // pedir holds the action waiting for admin credentials. While it is non-null, the PedirAdmin
    // dialog is shown.
    var pedir by remember { mutableStateOf<(suspend (String, String) -> String)?>(null) }

    // trabajando holds the label shown by Cargando. While it is set, every button in the card is
    // disabled, so only one task runs at a time.
    fun correr(texto: String, f: suspend () -> String?) {
        trabajando.value = texto; msj.value = null
        scope.launch {
            // A null result shows no message. Measuring and scanning return null because they fill
            // their own state instead.
            runCatching { f() }.onSuccess { t -> t?.let { msj.value = it to Tipo.OK } }
                .onFailure { msj.value = Rt.mensaje(it) to Tipo.MAL }
            // This runs after both success and failure, since runCatching keeps the failure from
            // escaping the coroutine.
            trabajando.value = null
        }
    }
    // Con la clave del admin guardada corre de una vez; si no, la pide primero.
    fun conAdmin(f: suspend (String, String) -> String) {
        val c = Rt.cfg
        // A saved key alone is not enough; a router config is also needed. A blank admin user is
        // sent as "admin".
        if (Admin.hayClave && c != null) correr("Hablando con el router…") { f(c.admin.ifBlank { "admin" }, c.claveAdmin) }
        else pedir = f
    }

    Seccion("En esta PC", "RouterOS, prueba de velocidad y redes vecinas.")
    Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
        val ocupado = trabajando.value != null
        val v = versiones.value
        Fila("Actualizar RouterOS", v?.let { "RouterOS ${it.instalada} (${it.canal}) · última ${it.ultima.ifBlank { "?" }} · firmware ${it.firmware}" }
            ?: "Busca la versión nueva del router y de su firmware.") {
            Boton2("Buscar versión nueva", enabled = !ocupado) { conAdmin { u, k -> comprobarVersiones(u, k, versiones) } }
        }
        // The install buttons appear only after a check has found a newer RouterOS or firmware.
        if (v != null && (v.hayRouterOs || v.hayFirmware)) Row(Modifier.padding(start = 16.dp, bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (v.hayRouterOs) Boton("Instalar RouterOS ${v.ultima}", enabled = !ocupado) { conAdmin { u, k -> actualizarRouterOs(u, k) } }
            if (v.hayFirmware) Boton("Actualizar firmware ${v.firmwareNuevo}", enabled = !ocupado) { conAdmin { u, k -> actualizarFirmware(u, k) } }
        }
        Divisor()
        Fila("Reiniciar el router", "Con el admin del router; queda 1-2 minutos sin internet.") {
            Boton2("Reiniciar", enabled = !ocupado) { conAdmin { u, k -> reiniciar(u, k) } }
        }
        Divisor()
        Fila("Prueba de velocidad", vel.value?.let {
            "Bajada en esta PC: ${it.pcBajada?.let { m -> Fmt.num(m) + " Mbps" } ?: "no se pudo medir"} · " +
                "internet: ${it.pingGoogle ?: "no responde"}, pérdida ${it.perdida?.let { p -> "$p %" } ?: "?"} · antena: ${it.pingAntena ?: "no responde"}"
        } ?: "La bajada se mide desde esta PC; la respuesta del internet y de la antena, desde el router.") {
            Boton2("Medir", enabled = !ocupado) { correr("Midiendo…") { medirVelocidad(trabajando, vel); null } }
        }
        Divisor()
        Fila("Redes WiFi vecinas", "Las que se oyen desde esta PC (Windows), la más fuerte primero.") {
            Boton2("Buscar redes", enabled = !ocupado) { correr("Buscando redes…") { cargarVecinas(vecinas); null } }
        }
        vecinas.value?.let { l ->
            if (l.isEmpty()) Fila(null, "No se oyó ninguna red (se buscan con el WiFi de una PC con Windows).")
            else {
                Fila(null, "Canal con menos interferencia: ${Banda.entries.joinToString(" · ") { "${it.texto} → ${Canales.mejor(it, l)}" }}")
                // Networks are listed from strongest signal down. A hidden SSID is shown as
                // "(oculta)".
                l.sortedWith(vecinasPorDbm).forEach { Fila(it.ssid.ifBlank { "(oculta)" }, "canal ${Canales.canal(it.mhz)} · ${it.dbm} dBm") }
            }
        }
        trabajando.value?.let { Cargando(it, Modifier.padding(horizontal = 16.dp)) }
        msj.value?.let { (m, t) -> Aviso(m, t, Modifier.padding(12.dp)) }
    }

    // On confirm, the dialog is dismissed before the action runs with the entered user and key.
    // Cancel only clears the pending action.
    pedir?.let { f ->
        PedirAdmin("hablar con RouterOS", { u, k -> pedir = null; correr("Hablando con el router…") { f(u, k) } }, { pedir = null })
    }
}
