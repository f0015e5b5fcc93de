package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Fibra
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Velocidad
import app.solvedor.pinzona.mikrotik.RouterOsApi
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** La fecha de pago, como en las filas de los clientes. */
private val FECHA: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * Corre [f] en el router (con [gasta], antes un uso de la prueba de Master para el servidor PPPoE), deja su
 * texto o el error en [msj] y vuelve a leer el estado de fibra en [e].
 */
internal fun hacer(
    scope: CoroutineScope,
    trabajando: MutableState<Boolean>,
    msj: MutableState<Pair<String, Tipo>?>,
    e: MutableState<Fibra.Estado?>,
    gasta: Boolean = false,
    f: (RouterOsApi) -> String,
) {
    // The flag and the cleared message are set before launching, so the buttons lock and the old
    // message disappears in the same frame as the tap.
    trabajando.value = true; msj.value = null
    scope.launch {
        val r = try {
            // Use is spent before the router is touched. A `SinMaster` here means `f` never runs,
            // and its message is shown as an error.
            if (gasta) Master.gastar("pppoe")
            // A null `Rt.cfg` throws here and lands in the generic catch, shown through
            // `Rt.mensaje`.
            Rt.con(Rt.cfg!!) { _, api -> f(api) } to Tipo.OK
        } catch (x: Master.SinMaster) { x.message.orEmpty() to Tipo.MAL } catch (x: Exception) { Rt.mensaje(x) to Tipo.MAL }
        // The state is read again even when `f` failed, since a partial change may have happened.
        // If that read fails too, the previous state stays instead of blanking the screen.
        val nuevo = runCatching { withContext(Dispatchers.IO) { leerFibra() } }.getOrElse { e.value }
        // Los botones vuelven antes que el resultado: quien lo ve ya puede seguir.
        trabajando.value = false
        // The state and the message are set together, so the message never sits next to the list
        // from before the change.
        e.value = nuevo; msj.value = r
    }
}

/** Lee el estado de fibra en [e]; si falla, el motivo queda en [msj]. */
internal fun leer(scope: CoroutineScope, msj: MutableState<Pair<String, Tipo>?>, e: MutableState<Fibra.Estado?>) {
    // Without a router nothing is read: `e` keeps its value and `msj` is not touched.
    if (Rt.cfg == null) return
    scope.launch {
        // On failure `e` keeps its last value, so the screen shows the last good state plus the
        // error.
        runCatching { withContext(Dispatchers.IO) { leerFibra() } }
            .onSuccess { e.value = it }.onFailure { msj.value = Rt.mensaje(it) to Tipo.MAL }
    }
}

/** Fibra (PPPoE): el servidor para los clientes de fibra, sus planes y sus clientes, con el corte por fecha. */
@Composable
fun PantallaFibra() {
    val scope = rememberCoroutineScope()
    val eS = remember { mutableStateOf<Fibra.Estado?>(null) }
    val msjS = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val trabajandoS = remember { mutableStateOf(false) }
    val planS = remember { mutableStateOf<Fibra.Plan?>(null) }
    val planNuevoS = remember { mutableStateOf(false) }
    val clienteS = remember { mutableStateOf<Fibra.Cliente?>(null) }
    val borrarS = remember { mutableStateOf<Fibra.Cliente?>(null) }
    var clienteNuevo by remember { mutableStateOf(false) }
    var configurar by remember { mutableStateOf(false) }
    var apagar by remember { mutableStateOf(false) }
    var busca by remember { mutableStateOf("") }
    // Shadows the top-level `hacer`, binding it to this screen's states so the dialogs only pass
    // the job.
    fun hacer(gasta: Boolean = false, f: (RouterOsApi) -> String) = hacer(scope, trabajandoS, msjS, eS, gasta, f)

    Pagina {
        Titulo("Fibra (PPPoE)", "Internet por cable para tus clientes: planes, cobro por mes y corte por fecha. " +
            "Todo queda en el router.") { PantallaFibraTitulo(scope, trabajandoS, msjS, eS)(this) }
        // The Master lock is checked before the router, so a locked screen never asks for a
        // router.
        if (BloqueoMaster("pppoe")) return@Pagina
        if (NecesitaRouter()) return@Pagina
        // Keyed on the router id. A router switch blanks the state (showing `Cargando`) before
        // reading, so the old router's planes and clients are never shown under the new one.
        LaunchedEffect(Rt.cfg?.id) { eS.value = null; leer(scope, msjS, eS) }
        msjS.value?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(bottom = 10.dp)) }
        val s = eS.value ?: return@Pagina Cargando()

        Seccion("Servidor PPPoE")
        Tarjeta(Modifier.fillMaxWidth()) {
            ContenidoTarjetaFibra(s.servidor, s, trabajandoS, { configurar = it }, { apagar = it })
        }
        Seccion("Planes")
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) { fibraPlanes(s, scope, trabajandoS, planS, msjS, eS, planNuevoS) }
        Seccion("Clientes", cuenta(s.clientes.size, "cliente", "clientes"))
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
            Campo("Buscar por nombre, usuario o teléfono", busca, Modifier.weight(1f)) { busca = it }
            // Disabled without planes, because the client dialog would have no plan to preselect.
            Boton("Nuevo cliente", Icons.Filled.PersonAdd, enabled = !trabajandoS.value && s.planes.isNotEmpty()) { clienteNuevo = true }
        }
        val lista = s.clientes.filter { busca.isBlank() || coincide("${it.nombre} ${it.usuario} ${it.telefono}", busca) }
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            // Gets both the filtered list and the full one.
            FilaCliente(lista, s.clientes, scope, s, trabajandoS, msjS, eS, clienteS, borrarS)
        }
    }

    // The dialogs are drawn only once a state exists. While it is null their flags keep their
    // values, and they reappear after the next read.
    val s = eS.value ?: return
    if (configurar) DialogoServidor(s, trabajandoS.value, { configurar = false }, { x, id -> hacer { api ->
        "Listo: VLAN ${Fibra.crearVlan(api, x, id)} para la OLT en $x. Escógela en la lista."
    } }) { x, red, negocio, tel, pagina ->
        configurar = false
        // Only turning the server on spends Master use. The steps are joined as sentences: ["A",
        // "B"] gives "A. B.".
        hacer(gasta = true) { api -> Fibra.configurar(api, x, red, negocio, tel, pagina).joinToString(". ", postfix = ".") }
    }
    if (apagar) {
        var todo by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { apagar = false },
            confirmButton = { TextoBoton("Apagar", color = Pz.red) {
                apagar = false
                hacer { api ->
                    Fibra.quitarServidor(api, dejarClientes = !todo)
                    if (todo) "Servidor PPPoE apagado. Se borraron los planes y los clientes."
                    else "Servidor PPPoE apagado. Los planes y los clientes quedan para cuando lo prendas."
                }
            } },
            dismissButton = { TextoBoton("Cancelar", color = Pz.text2) { apagar = false } },
            title = { Text("¿Apagar el servidor PPPoE?", color = Pz.text, fontSize = 18.sp) },
            text = { Interruptor("Borrar también los planes y los clientes", "Sin esto, quedan en el router.", todo) { todo = it } },
            shape = RoundedCornerShape(8.dp), containerColor = Pz.fondo,
        )
    }
    // `planS` set means editing that plan; `planNuevoS` alone means a new one.
    if (planNuevoS.value || planS.value != null) DialogoPlanFibra(planS.value, { planNuevoS.value = false; planS.value = null }) { n, baj, sub, precio ->
        val p = planS.value
        planNuevoS.value = false; planS.value = null
        hacer { api -> Fibra.guardarPlan(api, n, baj, sub, precio, p?.perfil); "Plan «${n.trim()}» guardado." }
    }
    if (clienteNuevo || clienteS.value != null) {
        // Captured before `cerrar()` clears it. The `c!!` in the payment job holds because the
        // payment row only exists when `c != null`.
        val c = clienteS.value
        val cerrar = { clienteNuevo = false; clienteS.value = null }
        DialogoCliente(c, s, cerrar, { meses ->
            cerrar()
            hacer { api ->
                val f = Fibra.reactivar(api, c!!, meses.toLong())
                "Listo: ${c.nombre.ifBlank { c.usuario }} tiene internet hasta el ${f.format(FECHA)}."
            }
        }) { u, clave, nombre, tel, plan, corte, onu, marca, mac ->
            cerrar()
            hacer { api ->
                val dia = corte.trim().takeIf { it.isNotEmpty() }?.let {
                    // The pattern wants two-digit day and month, so "5/4/2026" fails while
                    // "05/04/2026" parses. The thrown message reaches the user through `hacer`'s
                    // catch.
                    runCatching { LocalDate.parse(it, FECHA) }.getOrElse { throw Exception("Escribe la fecha de pago así: 05/04/2026.") }
                }
                Fibra.guardarCliente(api, c?.id, u, clave, nombre, tel, plan, dia, onu, marca, mac)
                // Only a new client gets the password echoed, since an edit may have left it
                // blank.
                if (c == null) "Cliente agregado: usuario $u, clave $clave." else "Cliente «${nombre.ifBlank { u }}» guardado."
            }
        }
    }
    borrarS.value?.let { c ->
        Confirmar("¿Borrar a ${c.nombre.ifBlank { c.usuario }}?", "Se borra su usuario del router y se corta su sesión.", "Borrar",
            { borrarS.value = null; hacer { api -> Fibra.borrarCliente(api, c); "Cliente borrado." } }) { borrarS.value = null }
    }
}

/** Prender o cambiar el servidor: el puerto (con el motivo si no sirve), la red y la página de corte. */
@Composable
private fun DialogoServidor(
    s: Fibra.Estado,
    trabajando: Boolean,
    onCerrar: () -> Unit,
    onVlan: (puerto: String, id: Int) -> Unit,
    onPrender: (interfaz: String, red: String, negocio: String, tel: String, pagina: Boolean) -> Unit,
) {
    // Preselects the server's current port. With no server, or a port that no longer exists, it is
    // null and "Prender" stays disabled.
    val interfaz = remember { mutableStateOf(s.interfaces.firstOrNull { it.nombre == s.servidor?.interfaz }) }
    var red by remember { mutableStateOf(s.servidor?.red?.takeIf { '/' in it } ?: "10.20.0.0/16") }
    var negocio by remember { mutableStateOf(Nube.cuenta?.negocio.orEmpty()) }
    var tel by remember { mutableStateOf(Nube.cuenta?.telefono.orEmpty()) }
    var pagina by remember { mutableStateOf(s.servidor?.pagina ?: true) }
    var vlan by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = { TextoBoton("Prender", enabled = interfaz.value != null && !trabajando) {
            // The `!!` is covered by the `enabled` check above.
            onPrender(interfaz.value!!.nombre, red, negocio, tel, pagina)
        } },
        dismissButton = { TextoBoton("Cancelar", color = Pz.text2, onClick = onCerrar) },
        title = { Text("Servidor PPPoE", color = Pz.text, fontSize = 18.sp) },
        text = {
            Column(Modifier.width(520.dp)) {
                Text("Puerto de la OLT", color = Pz.text2, fontSize = 12.sp)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 230.dp)) {
                    items(s.interfaces.size) { k -> DialogoServidorItem(s, interfaz)(this, k) }
                }
                // Un puerto ocupado no se usa directo: la OLT puede ir en una VLAN sobre él.
                interfaz.value?.takeIf { it.problema != null }?.let { x ->
                    Row(Modifier.padding(top = 6.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                        // At most four digits, so `toInt()` on the next line can't overflow (max
                        // 9999). Empty disables the button.
                        Campo("VLAN de la OLT en ${x.nombre}", vlan, Modifier.weight(1f), numero = true) { vlan = it.filter(Char::isDigit).take(4) }
                        Boton2("Crear VLAN", enabled = vlan.isNotEmpty() && !trabajando) { onVlan(x.nombre, vlan.toInt()) }
                    }
                }
                Campo("Red de los clientes", red, Modifier.fillMaxWidth().padding(top = 6.dp), ayuda = "Ej. 10.20.0.0/16") { red = it.trim() }
                Interruptor("Página de corte", "Al cortado le sale el aviso de pago al abrir una página.", pagina) { pagina = it }
                // With the page off, the two fields are hidden but their values are still passed
                // to `onPrender`.
                if (pagina) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Campo("Negocio", negocio, Modifier.weight(1f)) { negocio = it }
                    CampoTelefono("WhatsApp para pagar", tel, Modifier.weight(1f)) { tel = it }
                }
            }
        },
        shape = RoundedCornerShape(8.dp), containerColor = Pz.fondo,
    )
}

/** Crear o cambiar un plan de fibra: nombre, velocidad y precio al mes. */
@Composable
private fun DialogoPlanFibra(p: Fibra.Plan?, onCerrar: () -> Unit, onGuardar: (String, Double, Double, Double) -> Unit) {
    fun mb(v: Double?) = v?.let { Velocidad.fmt(it) }.orEmpty()
    // A comma is accepted as the decimal point: "12,5" gives 12.5. Blank or unreadable text
    // silently becomes 0.0.
    fun num(t: String) = t.replace(',', '.').toDoubleOrNull() ?: 0.0
    var nombre by remember { mutableStateOf(p?.nombre.orEmpty()) }
    var bajada by remember { mutableStateOf(mb(p?.bajada)) }
    var subida by remember { mutableStateOf(mb(p?.subida)) }
    var precio by remember { mutableStateOf(p?.precio?.let { Master.entero(it) }.orEmpty()) }
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = { TextoBoton("Guardar") { onGuardar(nombre, num(bajada), num(subida), num(precio)) } },
        dismissButton = { TextoBoton("Cancelar", color = Pz.text2, onClick = onCerrar) },
        title = { Text(if (p == null) "Nuevo plan" else "Plan ${p.nombre}", color = Pz.text, fontSize = 18.sp) },
        text = {
            Column(Modifier.width(420.dp), Arrangement.spacedBy(6.dp)) {
                Campo("Nombre del plan", nombre, Modifier.fillMaxWidth()) { nombre = it }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Campo("Bajada (Mb)", bajada, Modifier.weight(1f), numero = true) { bajada = it }
                    Campo("Subida (Mb)", subida, Modifier.weight(1f), numero = true) { subida = it }
                }
                Campo("Precio al mes", precio, Modifier.fillMaxWidth(), numero = true) { precio = it }
            }
        },
        shape = RoundedCornerShape(8.dp), containerColor = Pz.fondo,
    )
}

/** Un cliente: sus datos (y los de su ONU) y, si ya existe, su pago por uno o varios meses. */
@Composable
private fun DialogoCliente(
    c: Fibra.Cliente?,
    s: Fibra.Estado,
    onCerrar: () -> Unit,
    onPago: (meses: Int) -> Unit,
    onGuardar: (usuario: String, clave: String, nombre: String, tel: String, plan: String, corte: String, onu: String, marca: String, mac: String) -> Unit,
) {
    var nombre by remember { mutableStateOf(c?.nombre.orEmpty()) }
    var tel by remember { mutableStateOf(c?.telefono.orEmpty()) }
    var usuario by remember { mutableStateOf(c?.usuario.orEmpty()) }
    // A new client starts with a suggested password. An existing one starts blank, which per the
    // helper text keeps the old password.
    var clave by remember { mutableStateOf(if (c == null) Fibra.claveSugerida() else "") }
    // Matched by `perfil`, falling back to the first plan. It is null only when there are no
    // planes.
    var plan by remember { mutableStateOf(s.planes.firstOrNull { it.perfil == c?.plan } ?: s.planes.firstOrNull()) }
    // An existing client keeps its date, or blank if it has none. A new one gets one month from
    // today; `plusMonths` clamps day 31 to the month's last day.
    var corte by remember { mutableStateOf((c?.corte ?: LocalDate.now().plusMonths(1).takeIf { c == null })?.format(FECHA).orEmpty()) }
    var onu by remember { mutableStateOf(c?.onu.orEmpty()) }
    var marca by remember { mutableStateOf(c?.marca.orEmpty()) }
    var mac by remember { mutableStateOf(c?.mac.orEmpty()) }
    var meses by remember { mutableStateOf(1) }
    // Recomputed on every recomposition from the typed name and the existing usernames. It is used
    // when the user field is left blank.
    val sugerido = Fibra.usuarioSugerido(nombre, s.clientes.map { it.usuario }.toSet())
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = { TextoBoton("Guardar") {
            onGuardar(usuario.ifBlank { sugerido }, clave, nombre, tel, plan?.perfil.orEmpty(), corte, onu, marca, mac)
        } },
        dismissButton = { TextoBoton("Cancelar", color = Pz.text2, onClick = onCerrar) },
        title = { Text(if (c == null) "Nuevo cliente" else c.nombre.ifBlank { c.usuario }, color = Pz.text, fontSize = 18.sp) },
        text = {
            Column(Modifier.width(520.dp), Arrangement.spacedBy(4.dp)) {
                if (c != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Payments are limited to these month counts.
                    Opciones(listOf(1, 2, 3, 6, 12), meses, { cuenta(it, "mes", "meses") }) { meses = it }
                    Boton("Pagó ${cuenta(meses, "mes", "meses")}") { onPago(meses) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Campo("Nombre", nombre, Modifier.weight(1f)) { nombre = it }
                    CampoTelefono("Teléfono", tel, Modifier.weight(1f)) { tel = it }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Campo("Usuario PPPoE", usuario, Modifier.weight(1f), ayuda = "Vacío: $sugerido") { usuario = it.trim() }
                    Campo("Clave PPPoE", clave, Modifier.weight(1f), ayuda = if (c == null) null else "Vacía: se queda la de antes") { clave = it.trim() }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    Desplegable("Plan", s.planes, plan, { it?.nombre ?: "Escoge un plan" }, Modifier.weight(1f)) { plan = it }
                    Campo("Paga hasta (dd/mm/aaaa)", corte, Modifier.weight(1f)) { corte = it }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Campo("Marca de la ONU", marca, Modifier.weight(1f)) { marca = it }
                    Campo("Modelo de la ONU", onu, Modifier.weight(1f)) { onu = it }
                    Campo("MAC de la ONU", mac, Modifier.weight(1f)) { mac = it }
                }
            }
        },
        shape = RoundedCornerShape(8.dp), containerColor = Pz.fondo,
    )
}
