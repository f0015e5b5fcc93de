package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Frecuentes
import app.solvedor.pinzona.data.Mensuales
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Revendedores
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Clientes del router elegido, en las pestañas de [PestanaClientes]: los mensuales del hotspot,
 *  los revendedores con sus lotes y pagos, y los frecuentes por MAC con su ficha de regalo. */
@Composable
fun PantallaClientes() = Pagina {
    var pestana by remember { mutableStateOf(PestanaClientes.MENSUALES) }
    Titulo("Clientes", "Mensuales, revendedores y clientes frecuentes.")
    // Both the Mensuales and Frecuentes tabs read `Rt.cfg!!`, so they are only composed after this
    // check lets the page continue.
    if (NecesitaRouter()) return@Pagina
    Opciones(PestanaClientes.entries, pestana, { it.titulo }) { pestana = it }
    Spacer(Modifier.height(14.dp))
    when (pestana) {
        PestanaClientes.MENSUALES -> PestanaMensuales()
        PestanaClientes.REVENDEDORES -> PestanaRevendedores()
        PestanaClientes.FRECUENTES -> PestanaFrecuentes()
    }
}

@Composable
private fun PestanaMensuales() {
    val scope = rememberCoroutineScope()
    val c = Rt.cfg!!
    val lista = remember { mutableStateOf(emptyList<Mensuales.Cliente>()) }
    val perfiles = remember { mutableStateOf(emptyList<String>()) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val trabajando = remember { mutableStateOf<String?>(null) }
    var elegido by remember { mutableStateOf<String?>(null) }
    var borrar by remember { mutableStateOf<Mensuales.Cliente?>(null) }
    // Un trabajo a la vez en el router; después se relee la lista.
    fun hacer(espera: String, f: (RouterOsApi) -> String) {
        trabajando.value = espera; msj.value = null
        scope.launch {
            ejecutarTrabajo(msj, trabajando, "No se pudo.") { Rt.con(c) { _, api -> f(api).also { lista.value = Mensuales.lista(api) } } }
        }
    }
    // Keyed on the router id, so switching routers reloads clients and profiles. A failure only
    // shows a message.
    LaunchedEffect(c.id) {
        runCatching { Rt.con(c) { _, api -> lista.value = Mensuales.lista(api); perfiles.value = Mensuales.perfiles(api) } }
            .onFailure { msj.value = Rt.mensaje(it) to Tipo.MAL }
    }
    // While any job runs, every button that talks to the router is disabled.
    val libre = trabajando.value == null

    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Text("${lista.value.size} clientes mensuales", color = Pz.text2, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Boton2("Revisar ya", enabled = libre) {
            hacer("Revisando vencidos…") { api ->
                val cortados = Mensuales.revisarYa(api)
                if (cortados.isEmpty()) "Nadie vencido por cortar." else "Corté a ${cortados.size}: ${cortados.joinToString { it.usuario }}."
            }
        }
        Boton2("Tarea diaria", enabled = libre) {
            hacer("Poniendo la tarea…") { api ->
                Mensuales.asegurarTarea(api)
                "El router corta a los vencidos todos los días a las 00:10 (tarea ${Mensuales.TAREA})."
            }
        }
    }

    Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        var usuario by remember { mutableStateOf("") }
        var clave by remember { mutableStateOf("") }
        var nombre by remember { mutableStateOf("") }
        var tel by remember { mutableStateOf("") }
        var monto by remember { mutableStateOf("") }
        // Defaults to one month from today in ISO form, which `LocalDate.parse` accepts as typed.
        var vence by remember { mutableStateOf(LocalDate.now().plusMonths(1).toString()) }
        var plan by remember { mutableStateOf<String?>(null) }
        // Keeps the chosen profile while the router still lists it, otherwise falls back to the
        // first profile.
        val p = plan?.takeIf { it in perfiles.value } ?: perfiles.value.firstOrNull().orEmpty()
        Text("Nuevo cliente mensual", color = Pz.text, fontSize = 15.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Campo("Usuario", usuario, Modifier.weight(1f)) { usuario = it }
            Campo("Clave", clave, Modifier.weight(1f)) { clave = it }
            Campo("Nombre", nombre, Modifier.weight(1f)) { nombre = it }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CampoTelefono("Teléfono", tel, Modifier.weight(1f)) { tel = it }
            Campo("Monto al mes", monto, Modifier.weight(1f), numero = true) { monto = it }
            Campo("Vence (AAAA-MM-DD)", vence, Modifier.weight(1f)) { vence = it }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Opciones(perfiles.value, p, { it }) { plan = it }
            Spacer(Modifier.weight(1f))
            Boton("Agregar", Icons.Filled.Add, enabled = libre) {
                // An unparseable date only shows a message, and no job is started.
                val v = runCatching { LocalDate.parse(vence.trim()) }.getOrNull()
                if (v == null) msj.value = "Escribe la fecha de corte como AAAA-MM-DD." to Tipo.MAL
                else hacer("Agregando…") { api ->
                    Mensuales.agregar(api, usuario, clave, p, nombre, tel, monto.replace(',', '.').toDoubleOrNull() ?: 0.0, v)
                    "Agregué a $usuario; vence el $v."
                }
            }
        }
    }
    trabajando.value?.let { Cargando(it) }
    msj.value?.let { Aviso(it.first, it.second, Modifier.padding(bottom = 8.dp)) }

    // Looked up by user name on every pass, so the card disappears once that user drops out of the
    // re-read list.
    lista.value.find { it.usuario == elegido }?.let { cl ->
        Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            // Keyed on the user, so picking another client resets the months back to "1".
            var meses by remember(cl.usuario) { mutableStateOf("1") }
            val m = meses.toIntOrNull() ?: 0
            Text("${cl.usuario} · ${cl.nombre}", color = Pz.text, fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Digits only, at most two, which gives 0 to 99. Zero or empty disables Cobrar.
                Campo("Meses", meses, Modifier.width(100.dp), numero = true) { meses = it.filter(Char::isDigit).take(2) }
                Boton("Cobrar", enabled = libre && m > 0) {
                    hacer("Cobrando…") { api -> "Pagó $m ${if (m == 1) "mes" else "meses"}: ${cl.usuario} vence el ${Mensuales.pagar(api, cl, m)}." }
                }
                Boton2("Cortar", enabled = libre) { hacer("Cortando…") { api -> Mensuales.cortar(api, cl); "Corté a ${cl.usuario}." } }
                Boton2("Borrar", color = Pz.red, enabled = libre) { borrar = cl }
            }
            Text("Mensaje para cobrar", color = Pz.text2, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            SelectionContainer {
                // Uses the cloud account's business name when it is not blank, otherwise the
                // router's name.
                Text(Mensuales.mensajeCobro(cl, Nube.cuenta?.negocio?.ifBlank { null } ?: c.nombre), color = Pz.text, fontSize = 13.sp)
            }
        }
    }

    Tarjeta(Modifier.fillMaxWidth(), padding = 0.dp) {
        Fila("USUARIO", "NOMBRE", "PLAN", "VENCE", "ESTADO", header = true)
        lista.value.forEach { cl ->
            val d = cl.dias()
            // Order matters: a cut client shows "Cortado" whatever its date. d = -3 gives
            // "Vencido", d = 0 gives "Vence hoy".
            val estado = when {
                cl.cortado -> "Cortado"
                d == null -> "Sin fecha"
                d < 0 -> "Vencido"
                d == 0 -> "Vence hoy"
                else -> "Faltan $d días"
            }
            Fila(cl.usuario, cl.nombre, cl.plan, cl.vence?.toString() ?: "—", estado, mono = setOf(0),
                modifier = Modifier.clickable { elegido = cl.usuario })
        }
        if (lista.value.isEmpty()) Fila("Aún no hay clientes mensuales en este router.")
    }

    borrar?.let { cl ->
        Confirmar("¿Borrar a ${cl.usuario}?", "Se corta y se quita del router. No se puede deshacer.", "Sí, borrar",
            onConfirmar = { borrar = null; elegido = null; hacer("Borrando…") { api -> Mensuales.borrar(api, cl); "Borré a ${cl.usuario}." } },
            onCancelar = { borrar = null })
    }
}

@Composable
private fun PestanaRevendedores() {
    val scope = rememberCoroutineScope()
    val msj = remember { mutableStateOf("" to Tipo.INFO) }
    val trabajando = remember { mutableStateOf(false) }
    val lote = remember { mutableStateOf<Revendedores.Rev?>(null) }
    val cambio = remember { mutableIntStateOf(0) }
    var pago by remember { mutableStateOf<Revendedores.Rev?>(null) }
    // `cambio` is only a counter whose change forces `cuentas` to be recomputed after local edits.
    // New `Rt.fichas` also recompute it.
    val cuentas = remember(cambio.intValue, Rt.fichas) { Revendedores.cuentas(Rt.fichas) }
    // A null `error` shows `ok` as OK, otherwise the error as MAL. The counter is bumped in both
    // cases.
    fun listo(error: String?, ok: String) { msj.value = (error ?: ok) to (if (error == null) Tipo.OK else Tipo.MAL); cambio.intValue++ }

    Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        var nombre by remember { mutableStateOf("") }
        var tel by remember { mutableStateOf("") }
        var comision by remember { mutableStateOf("") }
        Text("Nuevo revendedor", color = Pz.text, fontSize = 15.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Campo("Nombre", nombre, Modifier.weight(1f)) { nombre = it }
            CampoTelefono("Teléfono", tel, Modifier.weight(1f)) { tel = it }
            Campo("Comisión %", comision, Modifier.width(120.dp), numero = true) { comision = it }
            Boton("Agregar", Icons.Filled.Add) {
                // `agregar` returns an error text, or null when the reseller was added. An
                // unreadable commission becomes 0.0.
                val e = Revendedores.agregar(Revendedores.Rev(nombre, tel, comision.replace(',', '.').toDoubleOrNull() ?: 0.0))
                listo(e, "Agregué a ${nombre.trim()}.")
                // The fields are cleared only on success, so a rejected entry can be corrected in
                // place.
                if (e == null) { nombre = ""; tel = ""; comision = "" }
            }
        }
    }
    lote.value?.let { r ->
        Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            var plan by remember { mutableStateOf<PlanRouter?>(null) }
            var cuantas by remember { mutableStateOf("10") }
            val n = cuantas.toIntOrNull() ?: 0
            Text("Lote de fichas para ${r.nombre}", color = Pz.text, fontSize = 15.sp)
            if (Rt.planesVenta.isEmpty()) Text("Este router aún no tiene planes de fichas.", color = Pz.text2)
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // This branch runs only when `planesVenta` is not empty, so `first()` has an
                // element. A plan that vanished falls back to the first one.
                val p = Rt.planesVenta.find { it.nombre == plan?.nombre } ?: Rt.planesVenta.first()
                Opciones(Rt.planesVenta, p, { it.bonito }) { plan = it }
                // Digits only, at most three, so a batch holds 1 to 999 vouchers.
                Campo("Cuántas", cuantas, Modifier.width(110.dp), numero = true) { cuantas = it.filter(Char::isDigit).take(3) }
                Boton("Crear e imprimir", Icons.Filled.Print, enabled = !trabajando.value && n > 0) {
                    trabajando.value = true
                    // The busy flag is set before launching. `revendedorLote` receives the state
                    // holders to report back through.
                    scope.launch { revendedorLote(r, p, n, msj, trabajando, lote, cambio) }
                }
                Boton2("Cancelar") { lote.value = null }
            }
        }
    }
    pago?.let { r ->
        Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            var monto by remember { mutableStateOf("") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Campo("Pago de ${r.nombre}", monto, Modifier.width(200.dp), numero = true) { monto = it }
                Boton("Anotar pago") {
                    // Only a positive amount is recorded. A comma decimal is accepted.
                    val m = monto.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
                    if (m == null) msj.value = "Escribe cuánto pagó." to Tipo.MAL
                    else { Revendedores.pagar(r.nombre, m); pago = null; listo(null, "Anoté ${Fmt.usd(m)} de ${r.nombre}.") }
                }
                Boton2("Cancelar") { pago = null }
            }
        }
    }
    if (trabajando.value) Cargando("Creando el lote…")
    if (msj.value.first.isNotBlank()) Aviso(msj.value.first, msj.value.second, Modifier.padding(bottom = 8.dp))

    Tarjeta(Modifier.fillMaxWidth(), padding = 0.dp) {
        Fila("NOMBRE", "RECIBIÓ", "VENDIDAS", "LE QUEDAN", "VENDIDO", "COMISIÓN", "PAGÓ", "DEBE", header = true) { Spacer(Modifier.width(200.dp)) }
        cuentas.forEach { k ->
            Fila(k.rev.nombre, "${k.entregadas}", "${k.vendidas}", "${k.sinVender}", Fmt.usd(k.vendido), Fmt.usd(k.comision),
                Fmt.usd(k.pagado), Fmt.usd(k.debe)) {
                Row(Modifier.width(200.dp), Arrangement.End) {
                TextoBoton("Lote") { lote.value = k.rev }
                TextoBoton("Pago") { pago = k.rev }
                TextoBoton("Quitar", color = Pz.red) { Revendedores.quitar(k.rev.nombre); listo(null, "Quité a ${k.rev.nombre}.") }
                }
            }
        }
        if (cuentas.isEmpty()) Fila("Aún no tienes revendedores.")
    }
}

@Composable
private fun PestanaFrecuentes() {
    val scope = rememberCoroutineScope()
    val c = Rt.cfg!!
    val lista = remember { mutableStateOf(Frecuentes.lista()) }
    val msj = remember { mutableStateOf("" to Tipo.INFO) }
    var cada by remember { mutableStateOf(Frecuentes.cada.toString()) }
    var plan by remember { mutableStateOf<PlanRouter?>(null) }
    var regalando by remember { mutableStateOf(false) }
    // Con cada lectura del router anota también sus cookies del hotspot: qué equipo usó cada ficha.
    LaunchedEffect(c.id, Rt.fichas) { runCatching { Rt.con(c) { _, api -> Frecuentes.leerCookies(api) } }; lista.value = Frecuentes.lista() }
    // Null when the router has no voucher plans, which hides both the plan picker and every gift
    // button.
    val p = Rt.planesVenta.find { it.nombre == plan?.nombre } ?: Rt.planesVenta.firstOrNull()

    Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Campo("Regalo cada (compras)", cada, Modifier.width(200.dp), numero = true) {
                // Digits only, at most three. An empty field leaves `Frecuentes.cada` unchanged,
                // and the gift check below then falls back to it.
                cada = it.filter(Char::isDigit).take(3); cada.toIntOrNull()?.let { n -> Frecuentes.cada = n }
            }
            if (p != null) { Text("Plan del regalo:", color = Pz.text2, fontSize = 13.sp); Opciones(Rt.planesVenta, p, { it.bonito }) { plan = it } }
        }
    }
    if (regalando) Cargando("Creando la ficha de regalo…")
    if (msj.value.first.isNotBlank()) Aviso(msj.value.first, msj.value.second, Modifier.padding(bottom = 8.dp))

    Tarjeta(Modifier.fillMaxWidth(), padding = 0.dp) {
        Fila("EQUIPO (MAC)", "COMPRAS", "REGALOS", "ÚLTIMA COMPRA", header = true) { Spacer(Modifier.width(130.dp)) }
        lista.value.forEach { cl ->
            Fila(cl.mac, "${cl.compras}", "${cl.regalos}", cl.ultima, mono = setOf(0)) {
                Row(Modifier.width(130.dp), Arrangement.End) {
                if (p != null && cl.tocaRegalo(cada.toIntOrNull() ?: Frecuentes.cada)) TextoBoton("Regalar ficha", !regalando) {
                    regalando = true
                    // `finally` clears the busy flag even when creating the gift voucher throws.
                    scope.launch { try { regaloFicha(p, cl, lista, msj) } finally { regalando = false } }
                }
                }
            }
        }
        if (lista.value.isEmpty()) Fila("Aún no hay clientes frecuentes: salen de las fichas que usa cada equipo.")
    }
}
