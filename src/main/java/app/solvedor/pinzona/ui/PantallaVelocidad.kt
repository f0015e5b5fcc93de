/*
 * Draws the speed-limit screen, which reads the router's limit state, lists groups and connected
 * devices, and opens dialogs that change per-device caps and shared group caps. A 5-second polling
 * loop and the refresh button fill a `Velocidad.Estado` held in Compose state. Every screen action
 * goes through one of two `hacer` runners: the local one inside `PantallaVelocidad` or the
 * top-level one used by `aplicarLimite`. Both set a shared `trabajando` flag, write one message
 * pair (text, `Tipo`) and then re-read the state. The polling loop skips reads while that flag is
 * set, and action entry points are disabled or ignored while it is set, so reads and writes do not
 * overlap.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Velocidad
import app.solvedor.pinzona.mikrotik.RouterOsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uses decimal units, and only the GB case keeps a decimal: 1_500_000_000 gives "1,5 GB", while
 * 2_500_000 truncates to "2 MB" and 999 stays "999 B".
 */
fun bytesTexto(b: Long): String =
    if (b >= 1_000_000_000L) "%.1f GB".format(b / 1e9).replace('.', ',')
    else if (b >= 1_000_000L) "${b / 1_000_000} MB"
    else if (b >= 1_000L) "${b / 1_000} KB"
    else "$b B"

/**
 * A cap of zero or less is shown as "libre" on that side, so baj=10.0 and sub=0.0 give "↓ <fmt of
 * 10> Mb ↑ libre".
 */
private fun topeTexto(baj: Double, sub: Double): String =
    "↓ " + (if (baj > 0) "${Velocidad.fmt(baj)} Mb" else "libre") + " ↑ " + (if (sub > 0) "${Velocidad.fmt(sub)} Mb" else "libre")

@Composable
fun PantallaVelocidad() {
    val scope = rememberCoroutineScope()
    // Several states are kept both as a MutableState object (the `…S` value) and as a delegated
    // var. The object is what gets passed to top-level helpers such as `ListaEquipos` and
    // `aplicarLimite` so they can write the same state this screen reads.
    val eS = remember { mutableStateOf<Velocidad.Estado?>(null) }; var e by eS
    val msjS = remember { mutableStateOf<Pair<String, Tipo>?>(null) }; var msj by msjS
    val trabajandoS = remember { mutableStateOf(false) }; var trabajando by trabajandoS
    var busca by remember { mutableStateOf("") }
    val editarS = remember { mutableStateOf<Velocidad.Equipo?>(null) }; var editar by editarS
    var grupoNuevo by remember { mutableStateOf(false) }
    var grupoEditar by remember { mutableStateOf<Velocidad.Grupo?>(null) }
    var quitarGrupo by remember { mutableStateOf<Velocidad.Grupo?>(null) }

    // Lee el estado del router y deja un aviso si falla.
    suspend fun leerYa() {
        // Returns without reading when `Velocidad.leyendo` is set, so the timer and the refresh
        // button do not start a second read.
        if (Velocidad.leyendo) return

        // The `Rt.cfg!!` sits inside `runCatching`, so a missing config ends up as an AVISO notice
        // like any other read failure.
        runCatching { Rt.con(Rt.cfg!!) { _, api -> Velocidad.leer(api) } }
            .onSuccess {
                e = it
                // Only the notice of a failed read goes; an action's result stays on screen.
                if (msj?.second == Tipo.AVISO) msj = null
            }
            .onFailure { err ->
                msj = (err.message ?: err.toString()) to Tipo.AVISO
            }
    }

    // Keyed on the config id, so choosing another router cancels this loop and starts a fresh one.
    // With no config the effect ends and nothing is polled.
    LaunchedEffect(Rt.cfg?.id) {
        if (Rt.cfg == null)
            return@LaunchedEffect

        while (true) {
            // No leer mientras hay un cambio en curso.
            if (!trabajando)
                leerYa()

            // The wait runs even when the read was skipped, so during a long action the loop
            // checks again every 5 seconds.
            delay(5_000)
        }
    }

    // Corre una acción en el router, muestra su mensaje y, si se pide, vuelve a leer.
    fun hacer(recargar: Boolean, accion: (RouterOsApi) -> String) =
        scope.launch {
            // A second action started while one is running is dropped rather than queued.
            if (trabajando) return@launch

            trabajando = true
            try {
                // The action and the optional re-read each open their own `Rt.con` connection. If
                // the action throws, the re-read is skipped and the error replaces the message as
                // MAL.
                msj = Rt.con(Rt.cfg!!) { _, api -> accion(api) } to Tipo.INFO
                // Groups are edited with `recargar = false`, so their changes appear on the next
                // 5-second poll or after a manual refresh.
                if (recargar) e = Rt.con(Rt.cfg!!) { _, api -> Velocidad.leer(api) }
            } catch (ex: Exception) {
                msj = (ex.message ?: ex.toString()) to Tipo.MAL
            } finally {
                trabajando = false
            }
        }

    Pagina {
        Titulo(
            "Límite de velocidad",
            "Ponle tope de bajada y subida a un equipo o a un grupo. Queda en el router: " +
                "funciona aunque la PC esté apagada."
        ) {
            // The click only launches a read when no action is running.
            BotonIcono(Icons.Rounded.Refresh, { if (!trabajando) scope.launch { leerYa() } }, activo = trabajando)
        }

        // When either check returns true, the rest of the page is not drawn. The dialogs below are
        // composed outside `Pagina`, so they still depend only on their own state.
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

        // The state is copied to a local so it can be smart-cast after the null check. Until the
        // first successful read, only the loading indicator shows.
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
                for (grupo in s.grupos)
                    // Opening, editing and assigning all set `grupoEditar`, so each one opens the
                    // same group dialog in edit mode. Duplicating creates a new group named
                    // "<name> (copia)" with the same caps and no members. Toggling sends the
                    // RouterOS `/queue/simple/enable` or `disable` command with `numbers` set to
                    // the group's queue.
                    TarjetaGrupo(grupo, grupo.miembros, s.equipos.size,
                        conTrafico = grupo.rateBajada + grupo.rateSubida > 0,
                        onAbrir = { grupoEditar = grupo }, onEditar = { grupoEditar = it }, onAsignar = { grupoEditar = it },
                        onDuplicar = { g -> hacer(recargar = true) { api -> Velocidad.crearGrupo(api, "${g.nombre} (copia)", g.bajada, g.subida, emptyList()) } },
                        onEliminar = {
                            if (!trabajando)
                                quitarGrupo = grupo
                        },
                        onToggle = { g, prender ->
                            hacer(recargar = true) { api ->
                                api.comando("/queue/simple/" + (if (prender) "enable" else "disable"), mapOf("numbers" to g.cola))
                                "Listo: grupo «${g.nombre}» " + (if (prender) "prendido." else "apagado.")
                            }
                        })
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

        // With a blank search every device is listed. Otherwise the title, ficha, IP and MAC are
        // joined with spaces and matched by `coincide`, ignoring case and accents.
        val lista = s.equipos.filter {
            busca.isBlank() || coincide("${it.titulo} ${it.ficha} ${it.ip} ${it.mac}", busca)
        }

        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            // The row actions receive the shared MutableState objects rather than callbacks, so
            // they drive the same working flag, message, edit dialog and state as this screen.
            ListaEquipos(lista, s, scope, trabajandoS, editarS, msjS, eS)
        }

        Text(
            "Lo gastado sale de la cola del equipo (si tiene límite o está en un grupo) o de la " +
                "sesión de su ficha.",
            color = Pz.text3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
    }

    // The dialog stays open while `editar` is non-null. `aplicarLimite` sets it back to null
    // before starting the change.
    editar?.let { q ->
        DialogoLimite(
            equipo = q,
            estado = e,
            onCerrar = { editar = null },
            onGuardar = { nombre, baj, sub, grupo ->
                aplicarLimite(editarS, q, scope, trabajandoS, msjS, eS, nombre, baj, sub, grupo)
            }
        )
    }

    // A non-null `grupoEditar` opens the dialog for that group. With only `grupoNuevo` set, `g` is
    // null and the dialog creates a new group.
    if (grupoNuevo || grupoEditar != null) {
        val grupo = grupoEditar
        DialogoGrupo(
            g = grupo,
            equipos = e?.equipos ?: emptyList(),
            onCerrar = { grupoNuevo = false; grupoEditar = null },
            onGuardar = { nombre, baj, sub, miembros ->
                val editado = grupoEditar
                grupoNuevo = false
                grupoEditar = null
                if (editado == null) {
                    // A new group is created with its members in one call, then the state is
                    // re-read.
                    hacer(recargar = true) { api -> Velocidad.crearGrupo(api, nombre, baj, sub, miembros) }
                } else {
                    // The edited group is captured before the dialog state is cleared. Otherwise
                    // this branch could not tell an edit from a creation.
                    hacer(recargar = false) { api ->
                        Velocidad.cambiarGrupo(api, editado.cola, nombre, baj, sub)

                        // La cola ya es del grupo: basta con apuntarle a los que se sumaron.
                        for (otro in miembros.filter { it.grupo != editado.cola })
                            // Each newly added member is re-limited with its own per-device caps
                            // and the group's queue, so joining the group keeps its own cap.
                            Velocidad.limitar(api, otro.mac, otro.ip, otro.nombre, otro.bajada, otro.subida, editado.cola)

                        // Los que se quitaron vuelven a su tope propio (o a no tener ninguno).
                        for (otro in (e?.equipos ?: emptyList()).filter { it.grupo == editado.cola && miembros.none { m -> m.mac == it.mac } })
                            // Removed members are found from the last read state: devices whose
                            // group was this queue and whose MAC is not in the new member list.
                            if (otro.conTope)
                                // Passing null as the group detaches the device and keeps its own
                                // cap. A device without a cap is removed from limiting entirely.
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
                            // The group's members are taken from a fresh `Velocidad.grupos` read,
                            // but each device's own cap comes from the last screen state. A MAC
                            // missing from that state is treated as having no cap and is removed.
                            val otro = e?.equipos?.find { it.mac == mac }
                            if (otro?.conTope == true) {
                                Velocidad.limitar(api, mac, otro.ip, otro.nombre, otro.bajada, otro.subida, null)
                            } else {
                                Velocidad.quitar(api, mac)
                            }
                        }
                    }
                    // The group queue is deleted even when the fresh read did not find the group,
                    // in which case no members are touched.
                    Velocidad.quitarGrupo(api, g.cola)
                    "Listo: grupo «${g.nombre}» quitado."
                }
            },
            onCancelar = { quitarGrupo = null }
        )
    }
}

@Composable
internal fun FilaEquipo(
    q: Velocidad.Equipo,
    grupo: String?,
    activo: Boolean,
    onEditar: () -> Unit,
    onQuitar: () -> Unit,
) {
    // A device counts as running when either direction has a rate above zero. That colours its
    // icon green.
    val corrida = q.rateBajada + q.rateSubida > 0
    Row(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            when {
                // A ficha takes precedence over free internet, so a device with both shows the
                // ticket icon.
                q.ficha.isNotBlank() -> Icons.Filled.ConfirmationNumber
                q.libre -> Icons.Filled.LockOpen
                else -> Icons.Filled.Devices
            },
            contentDescription = null,
            tint = if (corrida) Pz.green else Pz.text3,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(q.titulo, color = Pz.text, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The subtitle joins the present parts with " · ". The MAC is added with no check, the
            // IP only when non-blank, and the ficha only when it differs from the title. For
            // example, an IP with a ficha equal to the title gives "<ip> · <mac>".
            Text(
                listOfNotNull(
                    q.ip.takeIf { it.isNotBlank() },
                    q.mac,
                    q.ficha.takeIf { it.isNotBlank() && it != q.titulo }?.let { "ficha $it" },
                    "internet libre".takeIf { q.libre },
                ).joinToString(" · "),
                color = Pz.text3,
                fontSize = 12.sp,
                maxLines = 1,
            )
            // Chips: su tope y, si lo hay, el grupo al que pertenece.
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A cap chip appears only when the device has its own cap. The group chip depends
                // on the `grupo` name passed in, not on `q.grupo`.
                if (q.conTope) Chip("Tope " + topeTexto(q.bajada, q.subida), Pz.gold)
                grupo?.let { g -> Chip("Grupo: $g", Pz.blue) }
            }
        }
        // Lo que corre ahora y lo que ha gastado.
        Column(Modifier.width(170.dp), horizontalAlignment = Alignment.End) {
            // Live rates are shown only for devices marked `medido`, and the usage line only when
            // some bytes were counted.
            if (q.medido) {
                Text(
                    "↓ " + velocidad(q.rateBajada) + "  ↑ " + velocidad(q.rateSubida),
                    color = Pz.text,
                    fontSize = 13.sp,
                )
            }
            if (q.bytesBajada + q.bytesSubida > 0) {
                Text(
                    "Gastó " + bytesTexto(q.bytesBajada + q.bytesSubida),
                    color = Pz.text2,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // Editar: el texto cambia según ya tenga tope o grupo.
        Boton2(
            if (q.conTope || q.grupo != null) "Cambiar" else "Poner límite",
            Icons.Filled.Speed,
            enabled = activo,
            onClick = onEditar,
        )
        // The remove button exists only when the device has a queue. Like the edit button, it is
        // disabled when `activo` is false.
        if (q.cola != null) {
            Spacer(Modifier.width(6.dp))
            // Quitar límite.
            IconButton(onQuitar, enabled = activo) {
                Icon(Icons.Filled.RemoveCircleOutline, "Quitar el límite", tint = Pz.text2)
            }
        }
    }
}

@Composable
private fun Chip(t: String, c: Color) {
    // The background is the chip's own colour at 13% alpha, so the text and its tint always match.
    Text(
        t,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(c.copy(alpha = 0.13f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = c,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// --- Campos de MB: numérico con punto o coma, vacío válido ---
private fun numMb(s: String): Double {
    // Comma or point both work: "2,5" gives 2.5. An empty or unparsable value such as "1.2.3"
    // gives 0.0, and negatives are clamped to 0.0, so any bad input means "no cap".
    val v = s.replace(',', '.').toDoubleOrNull()
    return if (v != null) v.coerceAtLeast(0.0) else 0.0
}

/**
 * This is the inverse of `numMb` for display. A cap of zero or less shows as an empty field, which
 * `numMb` reads back as 0.0.
 */
private fun campoMb(m: Double): String = if (m <= 0.0) "" else Velocidad.fmt(m)

@Composable
private fun DialogoLimite(
    equipo: Velocidad.Equipo,
    estado: Velocidad.Estado?,
    onCerrar: () -> Unit,
    onGuardar: (nombre: String, bajada: Double, subida: Double, grupo: String?) -> Unit
) {
    var nombre by remember { mutableStateOf(equipo.nombre) }
    var bajada by remember { mutableStateOf(campoMb(equipo.bajada)) }
    var subida by remember { mutableStateOf(campoMb(equipo.subida)) }
    // Starts on the group whose queue matches the device's group. It is null, shown as "Sin
    // grupo", when there is none or the group is not in the current state.
    var grupo by remember { mutableStateOf(estado?.grupos?.firstOrNull { it.cola == equipo.grupo }) }
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            Button(
                colors = ButtonDefaults.buttonColors(containerColor = Pz.green),
                onClick = { onGuardar(nombre.trim(), numMb(bajada), numMb(subida), grupo?.cola) }
            ) { Text("Aplicar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
        containerColor = Pz.fondo,
        shape = RoundedCornerShape(8.dp),
        title = { Text("Límite para ${equipo.titulo}") },
        text = {
            Column(modifier = Modifier.width(460.dp)) {
                Text("${equipo.ip} · ${equipo.mac}", fontSize = 12.sp, color = Pz.text3)
                Campo("Nombre del equipo", nombre, Modifier.fillMaxWidth().padding(top = 8.dp),
                    onChange = { nombre = it.take(40) })
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Campo("Bajada (Mb)", bajada, Modifier.weight(1f), numero = true,
                        ayuda = "Vacío = sin tope",
                        onChange = { bajada = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(6) })
                    Campo("Subida (Mb)", subida, Modifier.weight(1f), numero = true,
                        ayuda = "Vacío = sin tope",
                        onChange = { subida = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(6) })
                }
                // The selector only appears when groups exist. The `!!` on the next line relies on
                // this non-empty check. A null first option lets the user take the device out of
                // its group.
                if (!estado?.grupos.isNullOrEmpty()) {
                    val opciones = listOf<Velocidad.Grupo?>(null) + estado!!.grupos
                    Desplegable("Grupo", opciones, grupo, { it?.nombre ?: "Sin grupo" },
                        Modifier.fillMaxWidth().padding(top = 8.dp)) { grupo = it }
                }
                Text("La IP del equipo se deja fija en el router para que el límite no se pierda.",
                    fontSize = 12.sp, color = Pz.text3, modifier = Modifier.padding(top = 8.dp))
            }
        }
    )
}

/**
 * These setters write the MutableState objects passed in, so the top-level helpers update the
 * screen's state directly.
 */
private fun setTrabajando(trabajando: MutableState<Boolean>, valor: Boolean) { trabajando.value = valor }
private fun setMsj(msj: MutableState<Pair<String, Tipo>?>, valor: Pair<String, Tipo>?) { msj.value = valor }

private fun setEditar(editar: MutableState<Velocidad.Equipo?>, valor: Velocidad.Equipo?) { editar.value = valor }

/**
 * Runs [f] against the router on the IO dispatcher, optionally spending a "velocidad" credit first,
 * then shows the result (or the error) and reloads the state.
 */
internal fun hacer(
    scope: CoroutineScope,
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado?>,
    gasta: Boolean,
    f: (RouterOsApi) -> String,
) {
    // The flag is set and the old message cleared before the coroutine starts, so the UI disables
    // its buttons in the same frame. Unlike the screen's local runner, this one does not check
    // whether another action is already running.
    setTrabajando(trabajando, true)
    setMsj(msj, null)
    scope.launch {
        val resultado = runCatching {
            // When `gastar` throws, the router is never contacted. A `SinMaster` error shows its
            // own message, and other errors go through `Rt.mensaje`, falling back to the exception
            // message when that is blank.
            if (gasta) Master.gastar("velocidad")
            withContext(Dispatchers.IO) { Rt.con(Rt.cfg!!) { _, api -> f(api) } } to Tipo.OK
        }.getOrElse { ex ->
            if (ex is Master.SinMaster) (ex.message ?: "") to Tipo.MAL
            else Rt.mensaje(ex).ifBlank { ex.message ?: "" } to Tipo.MAL
        }
        // The flag is cleared before the re-read, so the polling loop may also read during this
        // time. `leerYa` in the screen guards against that with `Velocidad.leyendo`.
        setMsj(msj, resultado)
        setTrabajando(trabajando, false)
        leerYa(e, msj)
    }
}

private fun aplicarLimite(
    editar: MutableState<Velocidad.Equipo?>, equipo: Velocidad.Equipo, scope: CoroutineScope,
    trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Velocidad.Estado?>,
    nombre: String, baj: Double, sub: Double, grupo: String?,
) {
    // The dialog is closed first, so the outcome appears only as the message at the top of the
    // page.
    setEditar(editar, null)
    hacer(scope, trabajando, msj, e, gasta = true) { api ->
        Velocidad.limitar(api, equipo.mac, equipo.ip, nombre, baj, sub, grupo)
    }
}

/** Vuelve a leer el estado del router; si falla y aún no hay estado, muestra el error y conserva el anterior. */
internal suspend fun leerYa(e: MutableState<Velocidad.Estado?>, msj: MutableState<Pair<String, Tipo>?>) {
    // A successful read replaces the state but leaves any message in place. A failure when a state
    // already exists keeps that state and shows nothing.
    e.value = runCatching { Rt.con(Rt.cfg!!) { _, api -> Velocidad.leer(api) } }.getOrElse {
        if (e.value == null) msj.value = Rt.mensaje(it) to Tipo.MAL
        e.value
    }
}

/** [busca] está en [texto], sin mirar mayúsculas ni acentos. */
internal fun coincide(texto: String, busca: String): Boolean {
    // NFD splits accented letters into base letter plus combining mark, and `\p{M}` removes the
    // marks, so "José" and "JOSE" both become "jose". The search is trimmed, but the text is not.
    // An empty search matches everything.
    fun llano(t: String) = java.text.Normalizer.normalize(t.lowercase(), java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
    return llano(texto).contains(llano(busca.trim()))
}
