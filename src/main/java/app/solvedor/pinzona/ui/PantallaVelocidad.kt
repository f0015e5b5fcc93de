package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Velocidad
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * GB keeps one decimal with a comma. 1_500_000_000 gives "1,5 GB". MB and KB use integer division,
 * so 2_999_999 gives "2 MB".
 */
fun bytesTexto(b: Long): String =
    if (b >= 1_000_000_000L) "%.1f GB".format(b / 1e9).replace('.', ',')
    else if (b >= 1_000_000L) "${b / 1_000_000} MB"
    else if (b >= 1_000L) "${b / 1_000} KB"
    else "$b B"

/**
 * A value of zero or below means no cap and is shown as "libre". For example, (2.0, 0.0) reads "↓
 * <fmt 2.0> Mb ↑ libre".
 */
private fun topeTexto(baj: Double, sub: Double): String =
    "↓ " + (if (baj > 0) "${Velocidad.fmt(baj)} Mb" else "libre") + " ↑ " + (if (sub > 0) "${Velocidad.fmt(sub)} Mb" else "libre")

@Composable
fun PantallaVelocidad() {
    val scope = rememberCoroutineScope()
    var e by remember { mutableStateOf<Velocidad.Estado?>(null) }
    var msj by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    var trabajando by remember { mutableStateOf(false) }
    var busca by remember { mutableStateOf("") }
    var editar by remember { mutableStateOf<Velocidad.Equipo?>(null) }
    var grupoNuevo by remember { mutableStateOf(false) }
    var grupoEditar by remember { mutableStateOf<Velocidad.Grupo?>(null) }
    var quitarGrupo by remember { mutableStateOf<Velocidad.Grupo?>(null) }

    // Lee el estado del router y deja un aviso si falla.
    suspend fun leerYa() {
        // A read that is still in flight, from the loop or the refresh button, makes this call a
        // no-op instead of stacking a second read.
        if (Velocidad.leyendo) return

        runCatching { Velocidad.leer(Api) }
            .onSuccess {
                e = it
                msj = null
            }
            .onFailure { err ->
                msj = (err.message ?: err.toString()) to Tipo.AVISO
            }
    }

    // Keyed on the router config id, so the polling loop restarts when another router is selected.
    // With no config it ends at once and nothing is polled.
    LaunchedEffect(Rt.cfg?.id) {
        if (Rt.cfg == null)
            return@LaunchedEffect

        while (true) {
            // No leer mientras hay un cambio en curso.
            if (!trabajando)
                // Skipping the read while an action runs keeps a stale poll from overwriting the
                // state that the action is about to reload.
                leerYa()

            delay(5_000)
        }
    }

    // Corre una acción en el router, muestra su mensaje y, si se pide, vuelve a leer.
    fun hacer(recargar: Boolean, accion: (Api) -> String) =
        scope.launch {
            // Only one router action runs at a time. A second tap while one is in progress is
            // dropped, not queued.
            if (trabajando) return@launch

            trabajando = true
            try {
                msj = accion(Api) to Tipo.INFO
                // With recargar false, e keeps the state from before the action until the next
                // poll.
                if (recargar) e = Velocidad.leer(Api)
            } catch (ex: Exception) {
                msj = (ex.message ?: ex.toString()) to Tipo.ERROR
            } finally {
                // Runs on failure too, so the screen never stays locked in the working state.
                trabajando = false
            }
        }

    Pagina {
        Titulo(
            "Límite de velocidad",
            "Ponle tope de bajada y subida a un equipo o a un grupo. Queda en el router: " +
                "funciona aunque la PC esté apagada."
        ) {
            // A manual refresh is ignored while an action is running.
            BotonIcono(Icons.Rounded.Refresh, { if (!trabajando) scope.launch { leerYa() } }, activo = trabajando)
        }

        // Each guard ends the page early, so nothing below it is drawn while it applies.
        if (BloqueoMaster("velocidad")) return@Pagina
        if (NecesitaRouter()) return@Pagina

        msj?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(bottom = 10.dp)) }

        Explicame(listOf(
            "Las fichas ya tienen la velocidad de su plan. Esto es para un equipo en especial: " +
                "la PC de la casa, las cámaras, un cliente que se come todo.",
            "Un grupo reparte un mismo tope entre varios equipos (la oficina, un edificio): " +
                "juntos no pasan de ese tope.",
            "Un equipo puede tener su tope propio y además estar en un grupo.",
            "El límite le gana a la velocidad del plan de la ficha. Quitar el límite lo deja como estaba."
        ))

        // Copied to a local val so it can be smart-cast to non-null; e is a delegated var.
        val s = e
        if (s == null) {
            Cargando()
            return@Pagina
        }

        // Grupos ------------------------------------------------------------------------------
        Seccion("Grupos")
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            if (s.grupos.isEmpty()) {
                Text(
                    "Todavía no hay ningún grupo.",
                    color = Pz.text3, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            } else {
                for (equipo in s.grupos)
                    ItemLista(
                        titulo = equipo.nombre,
                        detalle = equipo.miembros.toString() + " equipo" + (if (equipo.miembros == 1) "" else "s"),
                        valor = topeTexto(equipo.bajada, equipo.subida),
                        enUso = trabajando,
                        onClick = {
                            grupoEditar = equipo
                        }
                    ) {
                        // Quitting a group is ignored while another action runs.
                        if (!trabajando)
                            quitarGrupo = equipo
                    }
            }
            Boton(
                texto = "Crear grupo",
                icono = Icons.Rounded.Add,
                color = Pz.cyan,
                enabled = !trabajando,
                modifier = Modifier.padding(top = 12.dp),
                onClick = { grupoNuevo = true }
            )
        }

        // Equipos -----------------------------------------------------------------------------
        Seccion("Equipos conectados")
        Campo(
            "Buscar por nombre, ficha, IP o MAC",
            busca,
            Modifier.fillMaxWidth().padding(bottom = 8.dp)
        ) { busca = it }

        val lista = s.equipos.filter {
            // A blank search shows everyone. Otherwise name, ficha, IP and MAC are matched as one
            // joined string.
            busca.isBlank() || coincide("${it.titulo} ${it.ficha} ${it.ip} ${it.mac}", busca)
        }

        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            if (lista.isEmpty()) {
                Text(
                    "No hay nadie conectado en este momento.",
                    color = Pz.text3, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            } else {
                // Keyed by MAC so each row keeps its identity while the search filter adds or
                // removes rows.
                for (equipo in lista) key(equipo.mac) {
                    ItemLista(
                        titulo = equipo.titulo,
                        detalle = (if (equipo.cliente.isNotBlank()) equipo.cliente else equipo.ip) +
                            (if (equipo.cola != null) "  ·  ${equipo.cola}" else ""),
                        valor = topeTexto(equipo.bajada, equipo.subida),
                        enUso = trabajando,
                        onClick = { editar = equipo }
                    )
                }
            }
        }

        Text(
            "Lo gastado sale de la cola del equipo (si tiene límite o está en un grupo) o de la " +
                "sesión de su ficha.",
            color = Pz.text3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
    }

    editar?.let { q ->
        DialogoLimite(
            equipo = q,
            estado = e,
            onCerrar = { editar = null },
            onGuardar = { _, baj, sub, grupo ->
                editar = null
                hacer(recargar = true) { api ->
                    Velocidad.limitar(api, q.mac, q.ip, q.nombre, baj, sub, grupo)
                    "Listo: ${q.nombre} ahora está limitado a ↓ ${Velocidad.fmt(baj)} Mb / ↑ ${Velocidad.fmt(sub)} Mb."
                }
            }
        )
    }

    if (grupoNuevo || grupoEditar != null) {
        val grupo = grupoEditar
        DialogoGrupo(
            grupo = grupo,
            equipos = e?.equipos ?: emptyList(),
            onCerrar = { grupoNuevo = false; grupoEditar = null },
            onGuardar = { nombre, baj, sub, miembros ->
                val g1 = grupoEditar
                grupoNuevo = false
                grupoEditar = null
                if (g1 == null) {
                    hacer(recargar = true) { api -> Velocidad.crearGrupo(api, nombre, baj, sub, miembros) }
                } else {
                    hacer(recargar = false) { api ->
                        Velocidad.cambiarGrupo(api, g1.cola, nombre, baj, sub)

                        // La cola ya es del grupo: basta con apuntarle a los que se sumaron.
                        for (otro in miembros.filter { it.grupo != g1.cola })
                            // Each member keeps its own bajada and subida, so a personal cap
                            // survives joining the group.
                            Velocidad.limitar(api, otro.mac, otro.ip, otro.nombre, otro.bajada, otro.subida, g1.cola)

                        // Los que se quitaron vuelven a su tope propio (o a no tener ninguno).
                        for (otro in (e?.equipos ?: emptyList()).filter { it.grupo == g1.cola && miembros.none { m -> m.mac == it.mac } })
                            if (otro.conTope)
                                Velocidad.limitar(api, otro.mac, otro.ip, otro.nombre, otro.bajada, otro.subida, null)
                            else
                                Velocidad.quitar(api, otro.mac)

                        "Listo: grupo «${nombre.trim()}» guardado."
                    }
                }
            }
        )
    }

    // Al quitar un grupo, los equipos con tope propio lo conservan.
    quitarGrupo?.let { g ->
        Confirmar(
            titulo = "¿Quitar el grupo «${g.nombre}»?",
            detalle = "Los equipos dejan de compartir el tope. Los que tienen tope propio lo conservan.",
            accion = "Quitar grupo",
            onConfirmar = {
                quitarGrupo = null
                hacer(recargar = true) { api ->
                    Velocidad.grupos(api).firstOrNull { it.cola == g.cola }?.let { viejo ->
                        for (mac in viejo.macs) {
                            // If the state is not loaded or the MAC is no longer connected, otro
                            // is null and the equipo just has its limit removed.
                            val otro = e?.equipos?.find { it.mac == mac }
                            if (otro?.conTope == true) {
                                Velocidad.limitar(api, mac, otro.ip, otro.nombre, otro.bajada, otro.subida, null)
                            } else {
                                Velocidad.quitar(api, mac)
                            }
                        }
                    }
                    // The group queue is deleted only after every member has been relinked or
                    // cleared.
                    Velocidad.quitarGrupo(api, g.cola)
                    "Listo: grupo «${g.nombre}» quitado."
                }
            },
            onCancelar = { quitarGrupo = null }
        )
    }
}
