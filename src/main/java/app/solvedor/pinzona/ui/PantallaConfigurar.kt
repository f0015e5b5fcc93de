package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Link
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.AdaptadoresPc
import app.solvedor.pinzona.data.Expansora
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.instalador.Canales
import app.solvedor.pinzona.instalador.DNS_CONOCIDOS
import app.solvedor.pinzona.instalador.Detectar
import app.solvedor.pinzona.instalador.Equipo
import app.solvedor.pinzona.instalador.Instalar
import app.solvedor.pinzona.instalador.Modo
import app.solvedor.pinzona.instalador.PAISES
import app.solvedor.pinzona.instalador.Paso
import app.solvedor.pinzona.instalador.TipoInternet
import app.solvedor.pinzona.instalador.TipoWifi
import app.solvedor.pinzona.instalador.Banda
import app.solvedor.pinzona.instalador.codigoDeIso
import app.solvedor.pinzona.instalador.ipValida
import app.solvedor.pinzona.instalador.macValida
import app.solvedor.pinzona.instalador.probarInternet
import app.solvedor.pinzona.instalador.telefonoInternacional
import app.solvedor.pinzona.instalador.Opciones as OpcionesRouter
import app.solvedor.pinzona.mikrotik.Buscar
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import app.solvedor.pinzona.mikrotik.UsuarioSoporte
import app.solvedor.pinzona.mikrotik.ZonaHoraria

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ═══════════════════════════════════════════════════════════════════════════
// Configurar router: el asistente que deja un MikroTik listo para vender
// (CONECTAR → OPCIONES → APLICANDO → LISTO) sobre el estado de [Asis]. El
// trabajo corre con un Job de Rt.fondo, así sigue aunque se cambie de pantalla.
// ═══════════════════════════════════════════════════════════════════════════

/** Lo que dejaron los extras del final, en ✓ líneas (ListaResultados). */
private val resultado = mutableStateOf<List<String>?>(null)
/** La instalación en curso, para poder dejar de esperar al router. */
private var trabajo: Job? = null
/** Donde corre el trabajo: en el hilo que dibuja la pantalla (el estado se escribe donde se lee; lo que
 *  espera a la red va en Dispatchers.IO) y con un Job de Rt.fondo, que no se cancela al salir de ella. */
private var ui: CoroutineScope = Rt.fondo

@Composable
fun PantallaConfigurar() {
    val a = Asis
    val s = rememberCoroutineScope()
    // `+` replaces only the dispatcher element, so the Job stays Rt.fondo's. Leaving this screen
    // cancels `s` but not work launched on `ui`.
    ui = remember(s) { CoroutineScope(Rt.fondo.coroutineContext + s.coroutineContext[ContinuationInterceptor]!!) }
    Pagina {
        Titulo("Configurar router", "Deja un MikroTik nuevo listo para vender: internet, WiFi, portal, blindaje, puerto libre.") {
            // `resultado` lives outside Asis, so it is cleared separately from `reiniciar()`.
            if (a.paso != PasoAsistente.CONECTAR && !a.ocupado) Boton2("Empezar de nuevo") { a.reiniciar(); resultado.value = null }
        }
        if (BloqueoMaster("configurar")) return@Pagina
        IpTemporal()
        a.avisosTecnico.forEach { Aviso(it, Tipo.AVISO, Modifier.padding(bottom = 8.dp)) }
        a.error?.let { Aviso(it, Tipo.MAL, Modifier.padding(bottom = 8.dp)) }
        if (a.mensaje.isNotBlank()) Cargando(a.mensaje)
        val e = a.equipo
        when {
            // With no detected equipment the connect form is shown whatever step is stored.
            a.paso == PasoAsistente.CONECTAR || e == null -> Conectar(a)
            a.paso == PasoAsistente.OPCIONES -> if (!ModoHome(a, e)) Formulario(a, e)
            a.paso == PasoAsistente.APLICANDO -> {
                // Only offered in phase 1, the polling loop in `instalar`. The cancel lands in its
                // CancellationException branch.
                if (a.fase == 1 && a.ocupado) Boton2("Dejar de esperar") { trabajo?.cancel() }
                if (!a.ocupado) Boton2("Volver a las opciones") { a.paso = PasoAsistente.OPCIONES }
                Pasos(a.pasos)
            }
            else -> Listo(a, e)
        }
    }
}

/** "Dejar la PC como estaba": quita la IP temporal que puso el asistente. */
@Composable
private fun IpTemporal() {
    // Re-reads whether a temporary IP exists only when the number of technician warnings changes.
    // Otherwise the last answer is kept.
    val hay = remember(Asis.avisosTecnico.size) { mutableStateOf(AdaptadoresPc.hayTemporal) }
    val msj = remember { mutableStateOf<String?>(null) }
    if (hay.value) Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Aviso("Esta PC tiene una IP temporal para entrar al router: ${AdaptadoresPc.descripcionTemporal()}", Tipo.AVISO, Modifier.weight(1f))
        Boton2("Dejar la PC como estaba", modifier = Modifier.padding(start = 8.dp)) { ui.launch { AvisoIpTemporalQuitar(msj, hay)() } }
    }
    msj.value?.let { Aviso(it, Tipo.INFO, Modifier.padding(bottom = 8.dp)) }
}

@Composable
private fun Conectar(a: Asis) {
    val buscando = remember { mutableStateOf(false) }
    var temporal by remember { mutableStateOf<AdaptadoresPc.Adaptador?>(null) }
    val destino = a.ip.trim().substringBefore(':')
    // Sin red hacia el router, se ofrece ponerle a esta PC una IP de su red.
    LaunchedEffect(a.error) {
        // A temporary IP is offered only after a failed attempt and only when this PC is not
        // already on the router's network. If no adapter can be chosen, there is no button.
        temporal = if (a.error == null || AdaptadoresPc.enRedDe(destino)) null
        else withContext(Dispatchers.IO) { runCatching { AdaptadoresPc.preferida() }.getOrNull() }
    }
    Tarjeta(Modifier.fillMaxWidth()) {
        Text("Conecta esta PC al router por cable (a un puerto que no sea el de internet) o a su WiFi, y escribe cómo se entra.",
            color = Pz.text2, fontSize = 13.sp)
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // IP and user are trimmed as typed. The password is kept exactly as entered.
            Campo("IP del router", a.ip, Modifier.weight(1f)) { a.ip = it.trim() }
            Campo("Usuario", a.usuario, Modifier.weight(1f)) { a.usuario = it.trim() }
            Campo("Clave", a.clave, Modifier.weight(1f), password = true) { a.clave = it }
        }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Boton("Conectar", Icons.Filled.Link, enabled = !a.ocupado) {
                a.ocupado = true; a.error = null
                ui.launch { conectarRouter(a) }
            }
            temporal?.let { t ->
                Boton2("Poner una IP temporal en ${t.nombre}", enabled = !a.ocupado) {
                    a.ocupado = true; a.error = null; a.mensaje = "Poniendo una IP de la red de $destino en ${t.nombre}…"
                    ui.launch { ponerIpTemporal(t, destino, a) }
                }
            }
        }
    }
    Seccion("Encontrados en tu red", "Los MikroTik que contestan en la red de esta PC, aunque estén en otra red. Toca uno para usar su IP.")
    Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
        Fila("Buscar routers", sub = "Tarda unos segundos.") {
            if (buscando.value) Puntos() else TextoBoton("Buscar", onClick = buscarAccion(ui, buscando, a))
        }
        a.encontrados?.let { l ->
            if (l.isEmpty()) Fila("No encontré ninguno", sub = "Revisa el cable o el WiFi, o escribe la IP a mano.")
            l.forEach { r ->
                Divisor()
                Fila(r.identidad.ifBlank { r.ip }, sub = listOf(r.ip, r.modelo, r.version, r.mac).filter { it.isNotBlank() }.joinToString(" · "),
                    modifier = Modifier.clickable { a.ip = r.ip })
            }
        }
    }
}

/** Busca routers en la red (MNDP) y deja la lista en [asis]. */
internal fun buscar(scope: CoroutineScope, buscando: MutableState<Boolean>, asis: Asis) {
    buscando.value = true
    scope.launch {
        // Any failure becomes an empty list, shown as "No encontré ninguno". Null still means no
        // search was made.
        asis.encontrados = runCatching { Buscar.enRed(Sistema.ctx) }.getOrDefault(emptyList())
        buscando.value = false
    }
}

/** Texto de un fallo al conectar con [destino]; sin red hacia él, dice cómo llegar. */
internal fun mensajeConexion(x: Exception, destino: String): String {
    val m = Rt.mensaje(x).ifBlank { "No se pudo conectar con el router." }
    // A RouterOsError, or being on the same network, means the router was reachable, so the
    // network hint is left out.
    return if (x is RouterOsError || AdaptadoresPc.enRedDe(destino)) m
    else "$m Esta PC no está en la red de $destino: conéctala por cable a un puerto del router o a su WiFi."
}

/** Router en modo Home: pedir el modo avanzado y esperar a que vuelva. true mientras siga así. */
@Composable
private fun ModoHome(a: Asis, e: Equipo): Boolean {
    if (!e.modoHome) return false
    val nota = remember { mutableStateOf<String?>(null) }
    Aviso("Este router está en modo Home: tiene apagados el hotspot, las tareas o las descargas, y así no se puede configurar. " +
        "Pásalo a modo avanzado: el router lo confirma cuando le cortas la corriente.", Tipo.AVISO)
    nota.value?.let { Aviso(it, Tipo.MAL, Modifier.padding(top = 8.dp)) }
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // `modoPaso` 3 is waiting for the router, 2 asks for the power cycle, and anything else
        // offers the request.
        when (a.modoPaso) {
            3 -> Cargando("Esperando que el router vuelva…")
            2 -> {
                Text("Ahora desconecta la corriente del router, espera unos segundos y vuelve a conectarla.", color = Pz.text, fontSize = 13.sp)
                Boton("Ya lo reconecté") { a.modoPaso = 3; ui.launch { esperarModoAvanzado(a, nota) } }
            }
            else -> Boton("Pasar a modo avanzado") { nota.value = null; Instalar(Sistema.ctx).pedirModoAvanzado(e, a.clave); a.modoPaso = 2 }
        }
    }
    return true
}

/** La primera regla del formulario que no se cumple, o null si se puede instalar. */
internal fun revisarOpciones(o: OpcionesRouter, e: Equipo, macs: String, codigoPais: String): String? = when {
    o.internet == TipoInternet.PPPOE && o.pppoeUsuario.isBlank() -> "Escribe el usuario PPPoE que te dio el proveedor."
    o.internet == TipoInternet.FIJA && !ipValida(o.ipFija) -> "La IP fija «${o.ipFija}» no es una IP válida."
    o.internet == TipoInternet.FIJA && o.mascara !in 1..32 -> "La máscara va de 1 a 32."
    o.internet == TipoInternet.FIJA && !ipValida(o.puertaEnlace) -> "La puerta de enlace «${o.puertaEnlace}» no es una IP válida."
    !o.dnsValido -> "Los DNS deben ser IP válidas, hasta 4, separadas por coma."
    o.redClientes !in 1..254 || o.redClientes in e.redesOcupadas ->
        "La red 192.168.${o.redClientes}.x no sirve para los clientes: no existe o el router ya la usa."
    // The free-port network is checked only when a free port is chosen. It must be in 1..254,
    // differ from the client network and be unused on the router (clients 10 and free 10 fail).
    o.puertoLibre != null && (o.redLibre !in 1..254 || o.redLibre == o.redClientes || o.redLibre in e.redesOcupadas) ->
        "La red 192.168.${o.redLibre}.x no sirve para el puerto libre."
    o.radios.any { it.prendida && it.ssid.isBlank() } -> "Ponle nombre a cada WiFi."
    o.wifiConClave && o.wifiClave.length < 8 -> "La clave del WiFi necesita al menos 8 letras o números."
    o.whatsapp.isNotBlank() && telefonoInternacional(codigoPais, o.whatsapp) == null -> "El WhatsApp «${o.whatsapp}» no es un número válido."
    o.claveAdmin.length < 8 -> "La clave nueva del admin necesita al menos 8 letras o números."
    else -> macs.lines().map { it.trim() }.firstOrNull { it.isNotEmpty() && !macValida(it) }?.let { "La MAC «$it» no es válida." }
}

@Composable
private fun Formulario(a: Asis, e: Equipo) {
    val o = a.o
    // The options are immutable: every edit stores a modified copy in `a.o`.
    fun cambiar(f: OpcionesRouter.() -> OpcionesRouter) { a.o = a.o.f() }
    // Starts from the country matching the system locale, or the first entry in PAISES.
    var pais by remember { mutableStateOf(PAISES.firstOrNull { it.second == codigoDeIso(Locale.getDefault().country) } ?: PAISES.first()) }
    var soporte by remember { mutableStateOf<UsuarioSoporte.Datos?>(null) }
    val vecinas = remember { mutableStateOf(a.vecinas) }
    // Looked up by serial, or by IP when the router reports no serial. A failure leaves it null,
    // and the text below then says no support user is left.
    LaunchedEffect(e) { soporte = runCatching { Nube.soporteUsuario(e.serial.ifBlank { e.ip }) }.getOrNull() }
    val ancho = Modifier.fillMaxWidth().padding(top = 6.dp)

    Tarjeta(Modifier.fillMaxWidth()) {
        Text("${e.modelo.ifBlank { "MikroTik" }} · RouterOS ${e.version}", color = Pz.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Nombre: ${e.identidad.ifBlank { "—" }} · Puertos: ${e.puertos.joinToString()} · WiFi: " +
            (if (e.radios.isEmpty()) "no tiene" else e.radios.joinToString { "${it.nombre} (${it.banda.texto})" }), color = Pz.text2, fontSize = 13.sp)
    }
    e.avisos.forEach { Aviso(it, Tipo.AVISO, Modifier.padding(top = 8.dp)) }

    Seccion("Para qué es")
    Opciones(Modo.entries, o.modo, { if (it == Modo.FICHAS) "Vender fichas (hotspot)" else "Casa (WiFi sin fichas)" }) { m -> cambiar { copy(modo = m) } }

    Seccion("Internet", "Por dónde le llega internet al router.")
    Tarjeta(Modifier.fillMaxWidth()) {
        // A router that reported no ports still offers "ether1".
        Desplegable("Puerto de internet", e.puertos.ifEmpty { listOf("ether1") }, o.puertoInternet, { it }, Modifier.width(220.dp)) { p -> cambiar { copy(puertoInternet = p) } }
        Row(Modifier.padding(top = 10.dp)) {
            Opciones(TipoInternet.entries, o.internet, {
                when (it) { TipoInternet.DHCP -> "Automático (DHCP)"; TipoInternet.PPPOE -> "PPPoE"; TipoInternet.FIJA -> "IP fija" }
            }) { t -> cambiar { copy(internet = t) } }
        }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            when (o.internet) {
                TipoInternet.PPPOE -> {
                    Campo("Usuario PPPoE", o.pppoeUsuario, Modifier.weight(1f)) { v -> cambiar { copy(pppoeUsuario = v.trim()) } }
                    Campo("Clave PPPoE", o.pppoeClave, Modifier.weight(1f), password = true) { v -> cambiar { copy(pppoeClave = v) } }
                }
                TipoInternet.FIJA -> {
                    Campo("IP fija", o.ipFija, Modifier.weight(1f)) { v -> cambiar { copy(ipFija = v.trim()) } }
                    // Digits only, two at most. Empty becomes 0, which `revisarOpciones` rejects
                    // (valid range 1..32).
                    Campo("Máscara", o.mascara.toString(), Modifier.width(110.dp), numero = true) { v -> cambiar { copy(mascara = v.filter(Char::isDigit).take(2).toIntOrNull() ?: 0) } }
                    Campo("Puerta de enlace", o.puertaEnlace, Modifier.weight(1f)) { v -> cambiar { copy(puertaEnlace = v.trim()) } }
                }
                TipoInternet.DHCP -> {}
            }
        }
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A DNS list not among the known ones is shown as "A mano" with the typed servers.
            Desplegable("DNS", DNS_CONOCIDOS, DNS_CONOCIDOS.firstOrNull { it.second == o.dns } ?: ("A mano" to o.dns), { it.first },
                Modifier.width(200.dp)) { d -> cambiar { copy(dns = d.second) } }
            Campo("Servidores DNS", o.dns, Modifier.weight(1f), ayuda = "Vacío: los del proveedor.") { v -> cambiar { copy(dns = v) } }
        }
    }

    if (e.tipoWifi != TipoWifi.NINGUNO) {
        Seccion("WiFi", "El nombre de cada radio y su canal.")
        Tarjeta(Modifier.fillMaxWidth()) {
            o.radios.forEachIndexed { i, r ->
                fun radio(f: (app.solvedor.pinzona.instalador.OpcionRadio) -> app.solvedor.pinzona.instalador.OpcionRadio) =
                    cambiar { copy(radios = radios.toMutableList().also { it[i] = f(it[i]) }) }
                val banda = r.radio.banda
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Campo("WiFi ${banda.texto} (${r.radio.nombre})", r.ssid, Modifier.weight(1f)) { v -> radio { it.copy(ssid = v) } }
                    // Channel 0 means automatic.
                    Desplegable("Canal", listOf(0) + if (banda == Banda.B24) Canales.TODOS_24 else Canales.TODOS_5, r.canal,
                        { if (it == 0) "Automático" else "$it" }, Modifier.width(140.dp)) { c -> radio { it.copy(canal = c) } }
                    SwitchPz(r.prendida) { p -> radio { it.copy(prendida = p) } }
                }
                a.vecinas?.let { v ->
                    val m = Canales.mejor(banda, v)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Canal aconsejado: $m (${Canales.vecinasEn(banda, m, v)} redes vecinas cerca).", color = Pz.text2, fontSize = 12.sp)
                        if (r.canal != m) TextoBoton("Usar el $m") { radio { it.copy(canal = m) } }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextoBoton(if (a.vecinas == null) "Ver las redes vecinas" else "Volver a mirar") {
                    // Loaded into local state first, then copied to `a.vecinas`, which drives the
                    // advice above.
                    ui.launch { cargarVecinas(vecinas); a.vecinas = vecinas.value }
                }
                a.vecinas?.let { v ->
                    Text(if (v.isEmpty()) "No se oyen redes vecinas (esta PC solo las lee en Windows)."
                    else v.sortedWith(vecinasPorDbm).take(6).joinToString(" · ") { "${it.ssid.ifBlank { "(oculta)" }} c${Canales.canal(it.mhz)} ${it.dbm} dBm" },
                        color = Pz.text2, fontSize = 12.sp)
                }
            }
            Interruptor("WiFi con clave", "Sin clave el WiFi queda abierto y cada cliente entra con su ficha.", o.wifiConClave) { c -> cambiar { copy(wifiConClave = c) } }
            if (o.wifiConClave) Campo("Clave del WiFi", o.wifiClave, ancho) { v -> cambiar { copy(wifiClave = v.trim()) } }
        }
    }

    if (!o.casa) {
        Seccion("Tu negocio", "Sale en el portal donde los clientes ponen su ficha.")
        Tarjeta(Modifier.fillMaxWidth()) {
            Campo("Nombre del negocio", o.negocio, Modifier.fillMaxWidth()) { v -> cambiar { copy(negocio = v) } }
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Desplegable("País", PAISES, pais, { "${it.first} (+${it.second})" }, Modifier.width(260.dp)) { pais = it }
                CampoTelefono("WhatsApp", o.whatsapp, Modifier.weight(1f)) { v -> cambiar { copy(whatsapp = v) } }
            }
            Interruptor("Prueba gratis", "Cada equipo puede entrar 30 minutos al día sin ficha.", o.pruebaGratis) { p -> cambiar { copy(pruebaGratis = p) } }
        }
        Seccion("Puerto libre", "Un puerto con internet sin fichas (para la PC de la caja), en su propia red.")
        Tarjeta(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The free port cannot be the internet port. The extender list below also excludes
                // the free port.
                Desplegable("Puerto libre", listOf<String?>(null) + e.puertos.filter { it != o.puertoInternet }, o.puertoLibre,
                    { it ?: "Ninguno" }, Modifier.width(200.dp)) { p -> cambiar { copy(puertoLibre = p) } }
                if (o.puertoLibre != null) Campo("Su red: 192.168.N.x", o.redLibre.toString(), Modifier.width(180.dp), numero = true) { v ->
                    cambiar { copy(redLibre = v.filter(Char::isDigit).take(3).toIntOrNull() ?: 0) } }
            }
            if (o.puertoLibre != null) {
                Interruptor("Limitar su velocidad", "Bajada y subida en Mbps para toda su red.", o.limiteLibre) { l -> cambiar { copy(limiteLibre = l) } }
                if (o.limiteLibre) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Campo("Bajada (Mbps)", o.libreBajada.toString(), Modifier.weight(1f), numero = true) { v -> cambiar { copy(libreBajada = v.filter(Char::isDigit).take(4).toIntOrNull() ?: 0) } }
                    Campo("Subida (Mbps)", o.libreSubida.toString(), Modifier.weight(1f), numero = true) { v -> cambiar { copy(libreSubida = v.filter(Char::isDigit).take(4).toIntOrNull() ?: 0) } }
                }
            }
            Campo("Equipos libres (una MAC por línea)", a.macsTexto, ancho, lineas = 3, ayuda = "Entran sin ficha al WiFi.") { a.macsTexto = it }
        }
    }

    Seccion("El router")
    Tarjeta(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Up to three digits are kept, so 255 to 999 can be typed. `revisarOpciones` then
            // rejects them.
            Campo("Red de clientes: 192.168.N.x", o.redClientes.toString(), Modifier.weight(1f), numero = true) { v ->
                cambiar { copy(redClientes = v.filter(Char::isDigit).take(3).toIntOrNull() ?: 0) } }
            Campo("Nombre del router", o.identidad, Modifier.weight(1f)) { v -> cambiar { copy(identidad = v) } }
            Campo("Clave nueva del admin", o.claveAdmin, Modifier.weight(1f)) { v -> cambiar { copy(claveAdmin = v.trim()) } }
        }
        Text("Usuario de soporte: " + (soporte?.let { "${it.usuario}, entra solo desde ${it.direccion}." }
            ?: "no se deja; PinZona todavía no tiene clave de soporte para tu cuenta."), color = Pz.text2, fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp))
        Interruptor("Más opciones", "Hora del router, nombre del portal y blindaje.", a.avanzado) { a.avanzado = it }
        if (a.avanzado) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Desplegable("Hora del router", ZonaHoraria.opciones(), ZonaHoraria.opciones().firstOrNull { it.id == o.zonaHoraria }
                    ?: ZonaHoraria.Zona(o.zonaHoraria, o.zonaHoraria), { it.nombre }, Modifier.weight(1f)) { z -> cambiar { copy(zonaHoraria = z.id) } }
                if (!o.casa) Campo("Dirección del portal", o.dnsName, Modifier.weight(1f)) { v -> cambiar { copy(dnsName = v.trim()) } }
            }
            Interruptor("Blindaje", "Cierra el router a internet y apaga servicios que no se usan.", o.blindaje) { b -> cambiar { copy(blindaje = b) } }
        }
    }

    Seccion("Al terminar", "Se dejan hechos después de configurar.")
    Tarjeta(Modifier.fillMaxWidth()) {
        if (!o.casa) {
            Interruptor("No compartir el internet", "Que un cliente no reparta su ficha con otros equipos.", a.noCompartir) { a.noCompartir = it }
            Interruptor("Filtro de adultos", "Bloquea páginas para adultos.", a.filtroAdultos) { a.filtroAdultos = it }
            Interruptor("Filtro de piratería", "Bloquea páginas de películas y partidos piratas.", a.filtroPirateria) { a.filtroPirateria = it }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Desplegable("Router secundario (expansora)", listOf<String?>(null) + e.puertos.filter { it != o.puertoInternet && it != o.puertoLibre },
                a.expansora, { it ?: "No hay" }, Modifier.weight(1f)) { a.expansora = it }
            if (a.expansora != null) Desplegable("Marca", Expansora.MARCAS, a.expansoraMarca, { it }, Modifier.weight(1f)) { a.expansoraMarca = it }
        }
        Text("También se instala el monitoreo del router y se deja su ficha técnica.", color = Pz.text3, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }

    // Recomputed on every pass. The button needs no failing rule, the "Entiendo" switch on, and no
    // job running.
    val falta = revisarOpciones(o, e, a.macsTexto, pais.second)
    falta?.let { Aviso(it, Tipo.MAL, Modifier.padding(top = 14.dp)) }
    Interruptor("Entiendo", if (e.usado) "Se borra lo que tiene el router: ${e.hotspots.size} hotspot y ${e.fichas} fichas."
        else "Se borra la configuración que tenga el router.", a.entiendo) { a.entiendo = it }
    Boton("Configurar el router", Icons.Filled.Build, enabled = falta == null && a.entiendo && !a.ocupado) { instalar(a, e, soporte, pais.second) }
}

/** Aplica, espera a que el router vuelva con su configuración nueva, lo revisa y deja los extras. */
private fun instalar(a: Asis, e: Equipo, soporte: UsuarioSoporte.Datos?, codigoPais: String) {
    // Normalizes before saving: WhatsApp becomes the international form or empty, and MACs become
    // trimmed non-blank lines.
    val o = a.o.copy(
        whatsapp = a.o.whatsapp.takeIf { it.isNotBlank() }?.let { telefonoInternacional(codigoPais, it) }.orEmpty(),
        macsLibres = a.macsTexto.lines().map { it.trim() }.filter { it.isNotEmpty() },
    )
    // State is set before launching, so the APLICANDO step shows at once and the button cannot
    // start a second install.
    a.o = o; a.ocupado = true; a.error = null; a.pasos.clear(); a.fase = 0; a.paso = PasoAsistente.APLICANDO
    resultado.value = null
    trabajo = ui.launch {
        try {
            // The Master use is spent before anything is sent. If it throws, the error branch
            // reports it and the router is untouched.
            Master.gastar("configurar")
            val ins = Instalar(Sistema.ctx)
            a.mensaje = "Enviando la configuración al router…"
            // Each reported step is appended through `ui`, so `pasos` is only written on that
            // scope's dispatcher.
            ins.aplicar(e, o, a.clave, soporte) { p -> ui.launch { a.pasos += p } }
            a.fase = 1
            var listo: Instalar.Intento.Listo? = null
            // Polls every 3 s until the router answers Listo. Only an exception or "Dejar de
            // esperar" ends the loop otherwise.
            while (listo == null) when (val r = ins.intentar(o, a.clave, e.usuario)) {
                is Instalar.Intento.Listo -> listo = r
                is Instalar.Intento.Esperando -> { a.mensaje = r.mensaje; delay(3000) }
            }
            // The new admin password is kept only if the router reports it took it. Otherwise the
            // one used to connect stays.
            a.claveFinal = if (listo.claveNueva) o.claveAdmin else a.clave
            a.fase = 2; a.mensaje = "Revisando cómo quedó…"
            ins.revisar(e, o, a.claveFinal, listo.portalSeVe) { p -> ui.launch { a.pasos += p } }
            a.fase = 3; a.mensaje = "Dejando los extras…"
            extras(a, o, e)
            a.paso = PasoAsistente.LISTO
        } catch (x: CancellationException) {
            a.error = "Dejaste de esperar al router. Conéctate a su WiFi nuevo y vuelve a empezar si hace falta."
        } catch (x: Exception) {
            a.error = x.message ?: "No se pudo configurar el router."
        } finally {
            a.mensaje = ""; a.ocupado = false
        }
    }
}

/** Los extras del final (filtro, no compartir, monitoreo, expansora, ficha técnica) en la lista de resultados. */
private suspend fun extras(a: Asis, o: OpcionesRouter, e: Equipo) {
    val hechos = mutableListOf<String>()
    // Success republishes a new list copy so the state changes. A failure only adds a technician
    // warning, and the later extras still run.
    fun anotar(r: Result<*>, hecho: String) {
        r.onSuccess { hechos += hecho; resultado.value = hechos.toList() }
            .onFailure { a.avisosTecnico += "$hecho: no se pudo (${it.message})" }
    }
    suspend fun <T> io(f: suspend () -> Result<T>) = withContext(Dispatchers.IO) { f() }
    if (!o.casa && a.noCompartir) anotar(io { noCompartir(o, e, a) }, "Cada ficha entra desde un solo equipo (no compartir)")
    if (!o.casa && (a.filtroAdultos || a.filtroPirateria)) anotar(io { aplicarFiltros(o, e, a) },
        "Filtro de páginas: " + listOfNotNull("adultos".takeIf { a.filtroAdultos }, "piratería".takeIf { a.filtroPirateria }).joinToString(" y "))
    anotar(io { instalarMonitoreo(o, e, a) }, "Monitoreo del router instalado")
    a.expansora?.let { pe -> anotar(io { marcarExpansora(o, e, a, pe) }, "Puerto $pe marcado para la expansora ${a.expansoraMarca}") }
    val ficha = io { fichaTecnica(o, e, a) }
    ficha.onSuccess { t ->
        a.fichaTecnica = t
        // If writing the file fails, `archivoDatos` stays null. The sheet text is still shown.
        a.archivoDatos = withContext(Dispatchers.IO) { runCatching {
            // Non-ASCII letters and spaces in the name become "_" ("Café Centro" → "Caf__Centro"),
            // followed by yyyyMMdd-HHmm.
            File(Sistema.descargas, "ficha-${e.identidad.ifBlank { "router" }.replace(Regex("[^A-Za-z0-9_-]"), "_")}-" +
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmm").format(LocalDateTime.now()) + ".txt").apply { writeText(t) }
        }.getOrNull() }
    }
    anotar(ficha, "Ficha técnica del router")
}

/** La ficha técnica del router ya configurado: equipo, direcciones, WiFi, hotspot, usuarios y servicios. */
internal fun crearFichaTecnica(api: RouterOsApi): String = buildString {
    // A query that fails counts as no rows, so a missing menu leaves its line empty instead of
    // failing the whole sheet.
    fun filas(ruta: String) = runCatching { api.comando(ruta) }.getOrDefault(emptyList())
    val r = filas("/system/resource/print").firstOrNull().orEmpty()
    val nombre = filas("/system/identity/print").firstOrNull()?.get("name").orEmpty()
    appendLine("Ficha técnica · $nombre · ${DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(LocalDateTime.now())}")
    appendLine("Equipo: ${r["board-name"].orEmpty()} · RouterOS ${r["version"].orEmpty()} · serie ${Detectar.serial(api).ifBlank { "—" }}")
    appendLine("Direcciones: " + filas("/ip/address/print").joinToString { "${it["address"]} (${it["interface"]})" })
    filas("/ip/dhcp-client/print").forEach { appendLine("Internet por DHCP en ${it["interface"]}: ${it["status"].orEmpty()} ${it["address"].orEmpty()}".trim()) }
    filas("/interface/pppoe-client/print").forEach { appendLine("Internet por PPPoE en ${it["interface"]} (usuario ${it["user"].orEmpty()})") }
    // All three WiFi menus are read. The SSID comes from `configuration.ssid` when present, else
    // from `ssid`.
    for (t in listOf(TipoWifi.WIFI, TipoWifi.WIFIWAVE2, TipoWifi.WIRELESS)) filas("${t.ruta}/print").forEach {
        appendLine("WiFi ${it["name"]}: «${it["configuration.ssid"] ?: it["ssid"].orEmpty()}»" + if (it["disabled"] == "true") " (apagado)" else "")
    }
    val perfiles = filas("/ip/hotspot/profile/print")
    filas("/ip/hotspot/print").forEach { h ->
        val p = perfiles.firstOrNull { it["name"] == h["profile"] }
        appendLine("Hotspot ${h["name"]} en ${h["interface"]}: portal ${p?.get("dns-name").orEmpty()} (${p?.get("html-directory").orEmpty()})")
    }
    appendLine("Usuarios: " + filas("/user/print").joinToString { "${it["name"]} (${it["group"]})" })
    appendLine("Servicios prendidos: " + filas("/ip/service/print").filter { it["disabled"] != "true" }.joinToString { "${it["name"]}:${it["port"]}" })
}

@Composable
private fun DatoFila(t: String, v: String) = Row(Modifier.padding(vertical = 2.dp)) {
    Text(t, color = Pz.text2, fontSize = 13.sp, modifier = Modifier.width(160.dp))
    Text(v, color = Pz.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}

/** Los pasos de la instalación: ✓ bien, ✗ mal, • sin resultado. */
@Composable
private fun Pasos(pasos: List<Paso>) {
    if (pasos.isEmpty()) return
    Tarjeta(Modifier.fillMaxWidth().padding(top = 8.dp), 0.dp) {
        pasos.forEachIndexed { i, p ->
            if (i > 0) Divisor()
            Fila("${when (p.ok) { true -> "✓"; false -> "✗"; null -> "•" }} ${p.titulo}", sub = p.detalle.ifBlank { null },
                dot = when (p.ok) { true -> Pz.green; false -> Pz.red; null -> Pz.text3 })
        }
    }
}

@Composable
private fun Listo(a: Asis, e: Equipo) {
    val o = a.o
    var prueba by remember { mutableStateOf<String?>(null) }
    Aviso("¡Listo! El router quedó configurado. Conecta los equipos al WiFi nuevo.", Tipo.OK)
    Tarjeta(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        o.radios.filter { it.prendida }.forEach { DatoFila("WiFi ${it.radio.banda.texto}", it.ssid) }
        // Passwords stay masked unless "Ver las claves" is on.
        if (o.wifiConClave) DatoFila("Clave del WiFi", if (a.verClave) o.wifiClave else "••••••••")
        DatoFila("Router", o.ipRouter + if (o.casa) "" else " · portal ${o.dnsName}")
        DatoFila("Admin", "${e.usuario} / " + if (a.verClave) a.claveFinal else "••••••••")
        Interruptor("Ver las claves", "", a.verClave) { a.verClave = it }
    }
    Seccion("Cómo quedó")
    Pasos(a.pasos)
    if (resultado.value != null) Tarjeta(Modifier.fillMaxWidth().padding(top = 10.dp)) { ListaResultados(resultado) }
    a.fichaTecnica?.let { t ->
        Seccion("Ficha técnica", a.archivoDatos?.let { "Guardada en ${it.absolutePath}" })
        Tarjeta(Modifier.fillMaxWidth()) {
            Text(t, color = Pz.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            a.archivoDatos?.let { f -> TextoBoton("Abrir el archivo") { Sistema.abrir(f) } }
        }
    }
    Seccion("Prueba de internet", "Un ping desde el router y una descarga desde esta PC.")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Boton2("Probar internet", enabled = !a.ocupado) {
            a.ocupado = true; prueba = null
            ui.launch {
                val p = probarInternet(Sistema.ctx, o, e.usuario, a.claveFinal)
                // Locale.US keeps a decimal point whatever the PC's locale: 12.345 → "12.3".
                prueba = (p.pingMs?.let { "Ping: $it ms" } ?: "Ping: sin respuesta") + " · perdidos ${p.perdidos} de 5 · " +
                    (p.mbps?.let { "Descarga: ${"%.1f".format(Locale.US, it)} Mbps" } ?: "Descarga: no se pudo medir")
                a.ocupado = false
            }
        }
        if (a.ocupado) Puntos(Modifier.padding(start = 10.dp))
        prueba?.let { Text(it, color = Pz.text, fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp)) }
    }
    // Also clears `resultado`, which `reiniciar()` does not reach.
    Boton("Configurar otro router", modifier = Modifier.padding(top = 18.dp)) { a.reiniciar(); resultado.value = null }
}
