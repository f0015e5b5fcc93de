package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.DisenoPortal
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.RouterNube
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Traspasos
import app.solvedor.pinzona.data.quitar
import app.solvedor.pinzona.mikrotik.Homologar
import app.solvedor.pinzona.mikrotik.Nivel
import app.solvedor.pinzona.mikrotik.Revision
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Corre [f] sin trabar la pantalla: su texto, o el error para la persona, queda en [msj]. */
internal fun hacer(scope: CoroutineScope, trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>, f: suspend () -> String) {
    // The busy flag is raised before the launch, so the buttons disable on this same click. The
    // old message is cleared so it doesn't sit beside the new work.
    trabajando.value = true
    msj.value = null
    scope.launch {
        // Cancellation is rethrown so that leaving the screen stops the job instead of showing it
        // as an error. The finally releases the busy flag after success, failure and cancellation.
        msj.value = try { f() to Tipo.OK } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // An exception with a blank message still shows the fixed "No se pudo." text.
            Rt.mensaje(e).ifBlank { "No se pudo." } to Tipo.MAL
        } finally { trabajando.value = false }
    }
}

/** Activar el acceso remoto y guardar el primer contacto en [contacto]. */
internal fun consultaContacto(contacto: MutableState<Int?>): suspend () -> String = { activarRouterRemoto(contacto) }

/** Routers: los guardados en esta PC y en la cuenta, agregar uno (homologarlo), su detalle y pasarlo a otra cuenta. */
@Composable
fun PantallaRouters() = Pagina {
    val scope = rememberCoroutineScope()
    val trabajando = remember { mutableStateOf(false) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val agregar = remember { mutableStateOf(false) }
    val desdeCuenta = remember { mutableStateOf<RouterNube?>(null) }
    // Con sesión: trae los routers de la cuenta y los traspasos.
    LaunchedEffect(Nube.conSesion) {
        // Each call has its own runCatching, so a failed router sync still lets the transfer check
        // run. Errors from either are dropped. Nothing runs while signed out.
        if (Nube.conSesion) { runCatching { Rt.sincronizarRouters() }; runCatching { Traspasos.revisar() } }
    }
    Titulo("Routers", "Tus MikroTik: agrega uno, escoge con cuál trabajar y míralo.") {
        // Clearing desdeCuenta makes the form open empty rather than filled from a router in the
        // account.
        if (!agregar.value) Boton("Agregar router", Icons.Filled.Add) { desdeCuenta.value = null; agregar.value = true }
    }
    if (trabajando.value) Cargando("Trabajando…")
    msj.value?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(bottom = 12.dp)) }
    // While adding, the list, the detail and the transfer sections are not drawn at all.
    if (agregar.value) { Alta(scope, trabajando, msj, agregar, desdeCuenta); return@Pagina }
    if (Rt.routers.isEmpty()) Aviso("Todavía no hay routers en esta PC. Toca \"Agregar router\".")
    else Tarjeta(padding = 0.dp) {
        Rt.routers.forEachIndexed { i, c ->
            if (i > 0) Divisor()
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                RouterDibujo(c.modelo, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(c.nombre, color = Pz.text, fontWeight = FontWeight.SemiBold)
                    Text("${nombreComercial(c.modelo)} · ${c.host}:${c.puerto}", color = Pz.text2, fontSize = 13.sp)
                }
                // A router is marked in use only when its id equals the id in Rt.cfg. Every other
                // router offers "Usar".
                if (Rt.cfg?.id == c.id) Text("En uso", color = Pz.green, fontSize = 13.sp)
                else Boton2("Usar", Icons.Filled.Link) { Rt.usar(c) }
            }
        }
    }
    if (Rt.enLaNube.isNotEmpty()) {
        Seccion("En tu cuenta", "Guardados en tu cuenta de PinZona, no en esta PC.")
        Tarjeta(padding = 0.dp) { RouterItems(desdeCuenta, agregar) }
    }
    Rt.cfg?.let { Detalle(it, scope, trabajando, msj) }
    // Passing a router is offered only with a session and only to an account whose vendedor is
    // null.
    if (Nube.conSesion && Nube.cuenta?.vendedor == null) PasarRouter(scope, trabajando, msj)
}

/** Agregar un router: entra con su usuario y clave, lo homologa (usuario propio y, si se pide, el portal) y lo deja en uso. */
@Composable
private fun ColumnScope.Alta(
    scope: CoroutineScope, trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>,
    agregar: MutableState<Boolean>, desdeCuenta: MutableState<RouterNube?>,
) {
    val n = desdeCuenta.value
    // These fields are keyed on n, so choosing another account router refills them from it. The
    // two switches below are not keyed and keep their choice.
    val host = remember(n) { mutableStateOf(n?.host.orEmpty()) }
    val puerto = remember(n) { mutableStateOf((n?.puerto ?: 8728).toString()) }
    // A blank stored user falls back to "admin", as does a new router.
    val usuario = remember(n) { mutableStateOf(n?.usuario?.ifBlank { null } ?: "admin") }
    val clave = remember(n) { mutableStateOf(n?.clave.orEmpty()) }
    val crear = remember { mutableStateOf(true) }
    val portal = remember { mutableStateOf(false) }
    Tarjeta {
        Text(n?.let { "Conectar ${it.nombre}" } ?: "Agregar router", color = Pz.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Campo("Dirección (IP)", host.value, Modifier.weight(2f)) { host.value = it }
            Campo("Puerto", puerto.value, Modifier.weight(1f), numero = true) { puerto.value = it }
        }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Campo("Usuario", usuario.value, Modifier.weight(1f)) { usuario.value = it }
            Campo("Clave", clave.value, Modifier.weight(1f), password = true) { clave.value = it }
        }
        Interruptor("Crear el usuario de PinZona", "Con el admin, PinZona trabaja con su propio usuario limitado y no guarda la clave del admin.", crear.value) { crear.value = it }
        Interruptor("Instalar el portal de PinZona", "Copia tu diseño del portal al hotspot del router y lo activa.", portal.value) { portal.value = it }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Boton("Conectar", Icons.Filled.Link, enabled = !trabajando.value && host.value.isNotBlank()) {
                // The port is read at click time. Empty or non-numeric text, such as "87a",
                // connects on 8728.
                val p = puerto.value.trim().toIntOrNull() ?: 8728
                hacer(scope, trabajando, msj) {
                    // Host and user are trimmed but the password goes as typed. The portal design
                    // is loaded only when its switch is on.
                    val h = Homologar.hacer(host.value.trim(), p, usuario.value.trim(), clave.value,
                        portal = if (portal.value) DisenoPortal.cargar() else null, crearUsuario = crear.value,
                        tunel = n?.tunel.orEmpty(), token = Nube.tokenActual)
                    // The name is the account router's name, else the router identity, else the
                    // host. The saved user and password are the ones Homologar.hacer returns, not
                    // the typed ones.
                    val c = RouterConfig(n?.nombre ?: h.identidad.ifBlank { host.value.trim() }, host.value.trim(), p, h.usuario, h.clave,
                        h.modelo, h.version, h.serial, h.identidad, n?.tunel.orEmpty())
                    // This is saved before the form closes, so a failed save keeps the form open
                    // with the error. If subirRouterSiHay fails, the router is already saved here
                    // and the form is closed.
                    Rt.guardarCfg(c)
                    agregar.value = false; desdeCuenta.value = null
                    subirRouterSiHay()
                    (listOf("Listo: ${c.nombre} quedó conectado.") + h.revisiones.filter { it.nivel != Nivel.OK }.map(::linea)).joinToString("\n")
                }
            }
            Boton2("Cancelar") { agregar.value = false; desdeCuenta.value = null }
        }
    }
}

/**
 * One bulleted line per revision. Only revisions whose level is not OK reach the success message.
 */
private fun linea(r: Revision) = "• ${r.titulo}: ${r.detalle}"

/** El router en uso: dibujo, nombre comercial, modelo y versión; cambiarle el nombre u olvidarlo; su acceso remoto. */
@Composable
private fun ColumnScope.Detalle(c: RouterConfig, scope: CoroutineScope, trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>) {
    // Keyed on id and name, so the field resets after a rename is saved or another router is put
    // in use.
    val nombre = remember(c.id, c.nombre) { mutableStateOf(c.nombre) }
    val olvidar = remember { mutableStateOf(false) }
    // Keyed on the router id, so a contact or remote message from a previous router isn't shown
    // for this one.
    val contacto = remember(c.id) { mutableStateOf<Int?>(null) }
    val msjRemoto = remember(c.id) { mutableStateOf<Pair<String, Tipo>?>(null) }
    val activando = remember { mutableStateOf(false) }
    LaunchedEffect(c.id) { refrescarRouter() }
    // The lookup runs only when the router has a tunnel. A failed lookup leaves the contact as
    // null.
    LaunchedEffect(c.id, c.tunel) { if (c.tunel.isNotBlank()) contacto.value = runCatching { Rt.contactoRemoto() }.getOrNull() }
    // The model read live from the router wins. The saved model is used while none is read or the
    // read value is blank.
    val modelo = Rt.info?.modelo?.ifBlank { null } ?: c.modelo
    Seccion("Router en uso")
    Tarjeta {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RouterDibujo(modelo, 96.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(c.nombre, color = Pz.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(nombreComercial(modelo), color = Pz.text, fontSize = 14.sp)
                Text("Modelo: $modelo", color = Pz.text2, fontSize = 13.sp)
                Text("RouterOS ${Rt.info?.version?.ifBlank { null } ?: c.version}", color = Pz.text2, fontSize = 13.sp)
                Text("${c.host}:${c.puerto} · usuario ${c.usuario}", color = Pz.text3, fontSize = 12.sp)
            }
            if (Rt.cargando) Cargando() else Boton2("Leer de nuevo", Icons.Filled.Refresh) { scope.launch { refrescarRouter() } }
        }
        Rt.error?.let { Aviso(it, Tipo.MAL, Modifier.padding(top = 10.dp)) }
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Campo("Nombre", nombre.value, Modifier.weight(1f)) { nombre.value = it }
            Boton2("Cambiar nombre", enabled = !trabajando.value && nombre.value.isNotBlank() && nombre.value != c.nombre) {
                hacer(scope, trabajando, msj) { Rt.guardarCfg(c.copy(nombre = nombre.value.trim())); subirRouterSiHay(); "Nombre guardado." }
            }
            Boton2("Olvidar este router", Icons.Filled.Delete, color = Pz.red, enabled = !trabajando.value) { olvidar.value = true }
        }
    }
    if (olvidar.value) Confirmar(
        "¿Olvidar ${c.nombre}?",
        "Se quita de esta PC" + (if (Nube.conSesion) " y de tu cuenta de PinZona" else "") + ". El router no cambia.",
        "Olvidar",
        onConfirmar = {
            olvidar.value = false
            hacer(scope, trabajando, msj) {
                // The router is removed locally first. In the account it is matched by claveSync
                // of serial and host, not by id, and only the first match is removed before
                // syncing again.
                Rt.quitarLocal(c)
                if (Nube.conSesion) {
                    Nube.routers().find { Rt.claveSync(it.serial, it.host) == Rt.claveSync(c.serial, c.host) }?.let { quitar(it) }
                    Rt.sincronizarRouters()
                }
                "Olvidaste ${c.nombre}."
            }
        },
        onCancelar = { olvidar.value = false },
    )
    Seccion("Acceso remoto")
    // Remote access keeps its own busy flag and message, separate from the page's.
    Tarjeta(Modifier.fillMaxWidth()) { with(TarjetaAccesoRemoto(c, scope, activando, contacto, msjRemoto)) { Content() } }
}

/** Pasar el router en uso a otra cuenta, y los traspasos recibidos y enviados. */
@Composable
private fun ColumnScope.PasarRouter(scope: CoroutineScope, trabajando: MutableState<Boolean>, msj: MutableState<Pair<String, Tipo>?>) {
    val destino = remember { mutableStateOf("") }
    val tecnico = remember { mutableStateOf(false) }
    Seccion("Pasar un router a otra cuenta", "La otra persona lo acepta desde su PinZona.")
    // The form needs a router in use. The lists of received and sent transfers below show either
    // way.
    Rt.cfg?.let { c ->
        Tarjeta {
            Campo("Correo o teléfono de la otra cuenta", destino.value, Modifier.fillMaxWidth()) { destino.value = it }
            Interruptor("Quedarme como técnico", "Sigues teniendo ${c.nombre} en tu cuenta.", tecnico.value) { tecnico.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val listo = !trabajando.value && destino.value.isNotBlank()
                Boton2("Revisar cuenta", enabled = listo) {
                    hacer(scope, trabajando, msj) {
                        val d = Traspasos.ver(c, destino.value)
                        // Thrown so that hacer shows it as an error rather than as a success
                        // message.
                        if (!d.tieneCuenta) throw Exception("Esa persona no tiene cuenta en PinZona.")
                        "Es la cuenta de ${d.nombre}" + (if (d.negocio.isNotBlank()) " (${d.negocio})." else ".")
                    }
                }
                Boton("Pasar ${c.nombre}", Icons.Filled.Send, enabled = listo) {
                    hacer(scope, trabajando, msj) { Traspasos.pedir(c, destino.value, tecnico.value) }
                }
            }
        }
    }
    if (Traspasos.recibidos.isNotEmpty() || Traspasos.enviados.isNotEmpty()) Tarjeta(Modifier.padding(top = 10.dp), padding = 0.dp) {
        Traspasos.recibidos.forEach { r ->
            Fila(r.router, sub = "Te lo pasa ${r.deNombre}" + (if (r.deNegocio.isNotBlank()) " (${r.deNegocio})" else "") +
                (if (r.copia) ", que queda como técnico" else "")) {
                TextoBoton("Aceptar", !trabajando.value) { hacer(scope, trabajando, msj) { responderAceptar(r) } }
                TextoBoton("Rechazar", !trabajando.value, Pz.red) { hacer(scope, trabajando, msj) { responderRechazar(r) } }
            }
        }
        Traspasos.enviados.forEach { e ->
            Fila(e.router, sub = "Se lo pasaste a ${e.a}; falta que lo acepte") {
                TextoBoton("Cancelar traspaso", !trabajando.value, Pz.red) { hacer(scope, trabajando, msj) { cancelarEnviado(e) } }
            }
        }
    }
}
