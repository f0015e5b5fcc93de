package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.BuildConfig
import app.solvedor.pinzona.data.Actualizacion
import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Vendedores
import app.solvedor.pinzona.impresion.Imprimir
import kotlinx.coroutines.launch

/** Ajustes: la cuenta, PinZona Master, monedas y tasas, la impresora, los vendedores, el tema y las actualizaciones. */
@Composable
fun PantallaAjustes() = Pagina {
    // Tied to this screen: its coroutines are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    Titulo("Ajustes", "Tu cuenta, las monedas, la impresora, los vendedores y cómo se ve PinZona.")
    CuentaAjustes()
    // Como en Inicio: la vendedora sin permiso de admin no ve PinZona Master.
    if (!ModoVendedora.limitado) {
        Seccion("PinZona Master")
        Tarjeta(Modifier.fillMaxWidth()) { TarjetaMaster() }
    }

    Seccion("Monedas y tasas")
    val msjMonedas = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    // The rate text is seeded from Dinero.tasa once. After that it keeps the typed text and does
    // not follow later changes to Dinero.tasa.
    val tasa = remember { mutableStateOf(Fmt.num(Dinero.tasa)) }
    Tarjeta(Modifier.fillMaxWidth()) {
        // Hands the card's ColumnScope to the content object.
        AjustesTarjetaContenido(msjMonedas, tasa, scope)(this)
        msjMonedas.value?.let { Aviso(it.first, it.second, Modifier.padding(top = 8.dp)) }
    }

    Seccion("Impresora")
    // The printer list is read on first composition. It changes only when something writes this
    // state, which ContenidoImpresora receives.
    val impresoras = remember { mutableStateOf(Imprimir.impresoras().map { it.name }) }
    // An empty text means there is no notice, because the card shows it only when it is not blank.
    val msjImpresora = remember { mutableStateOf("" to Tipo.INFO) }
    Tarjeta(Modifier.fillMaxWidth()) {
        ContenidoImpresora(scope, impresoras, msjImpresora)
        msjImpresora.value.takeIf { it.first.isNotBlank() }?.let { Aviso(it.first, it.second, Modifier.padding(top = 8.dp)) }
    }

    Seccion("Vendedores", "Quién vende en esta PC: lo que se crea queda a su nombre.")
    Tarjeta(Modifier.fillMaxWidth()) { VendedoresLocales() }
    // Los vendedores con cuenta son del dueño de la cuenta.
    if (Nube.conSesion && !ModoVendedora.activo) {
        Seccion("Vendedores con cuenta", "Entran con su usuario y clave, y ven lo que les permites.")
        Tarjeta(Modifier.fillMaxWidth()) { VendedoresNube() }
    }

    Seccion("Tema")
    // The index 0, 1 or 2 picks the label by position, and that same index is what ponerTema gets.
    Opciones(listOf(0, 1, 2), Tema.modo, { listOf("Como el sistema", "Claro", "Oscuro")[it] }) { AjustesPc.ponerTema(it) }

    Seccion("Actualizaciones")
    Tarjeta(Modifier.fillMaxWidth()) { ActualizacionAjustes() }
}

/** Los vendedores de esta PC: escoger, agregar y quitar, el PIN del dueño y el modo vendedor (salir pide el PIN). */
@Composable
private fun VendedoresLocales() {
    val nuevo = remember { mutableStateOf("") }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val pin = remember { mutableStateOf("") }
    Column {
        // In seller mode the owner's controls (add, remove, PIN) are not drawn at all.
        if (Vendedores.modoVendedor) {
            Text("Modo vendedor: vende ${Vendedores.mostrar(Rt.vendedor)}.", color = Pz.text, fontWeight = FontWeight.SemiBold)
            // Con vendedor de la nube el modo lo pone su cuenta; el local se quita con el PIN del dueño.
            if (Vendedores.porCuenta != null) Text("Lo pone tu cuenta de vendedor en la nube.", color = Pz.text2, fontSize = 13.sp)
            else Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                Campo("PIN del dueño", pin.value, Modifier.width(200.dp), numero = true, password = true) { pin.value = it }
                Spacer(Modifier.width(8.dp))
                Boton2("Salir del modo vendedor") {
                    // The PIN is cleared after every attempt, whether it was right or wrong.
                    msj.value = if (Vendedores.salirModo(pin.value)) "Listo: la PC vuelve a ser del dueño." to Tipo.OK else "Ese no es el PIN del dueño." to Tipo.MAL
                    pin.value = ""
                }
            }
        } else {
            PantallaAjustesVendedores(nuevo, msj)
            // DUENO is never listed, so the owner can't be removed from here.
            Vendedores.lista.filter { it != Vendedores.DUENO }.forEach { n ->
                Fila(n) { TextoBoton("Quitar", color = Pz.red) { Vendedores.quitar(n); msj.value = "Se quitó $n." to Tipo.OK } }
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                // Once a PIN exists the label asks for a new one; saving replaces it.
                Campo(if (Vendedores.hayPin) "PIN nuevo del dueño" else "PIN del dueño", pin.value, Modifier.width(200.dp), numero = true, password = true) { pin.value = it }
                Spacer(Modifier.width(8.dp))
                // Disabled for a blank PIN, so only whitespace can't be saved.
                Boton2("Guardar PIN", enabled = pin.value.isNotBlank()) { Vendedores.ponerPin(pin.value); pin.value = ""; msj.value = "PIN del dueño guardado." to Tipo.OK }
            }
            // Sin PIN del dueño no hay modo vendedor: para salir hace falta el PIN.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                // Enters seller mode under whoever Rt.vendedor is right now.
                Boton2("Pasar a modo vendedor", enabled = Vendedores.hayPin) { Vendedores.entrarModo(Rt.vendedor) }
                Spacer(Modifier.width(12.dp))
                Text(if (Vendedores.hayPin) "Esta PC vende a nombre de ${Vendedores.mostrar(Rt.vendedor)} hasta que pongan el PIN del dueño."
                    else "Primero guarda el PIN del dueño.", color = Pz.text2, fontSize = 13.sp)
            }
        }
        // All actions in this card share one message slot, so each new one replaces the last.
        msj.value?.let { Aviso(it.first, it.second, Modifier.padding(top = 8.dp)) }
    }
}

/** La versión instalada y sus novedades, buscar una nueva, el aviso si la hay, y reinstalar. */
@Composable
private fun ActualizacionAjustes() {
    val scope = rememberCoroutineScope()
    val buscando = remember { mutableStateOf(false) }
    val msjAct = remember { mutableStateOf("") }
    // Read once per composition of this card.
    val recien = remember { Actualizacion.recienActualizada() }
    Text("Tienes PinZona ${BuildConfig.VERSION_NAME} (compilación ${BuildConfig.VERSION_CODE}).", color = Pz.text)
    recien?.let { Text("Se actualizó $it.", color = Pz.green, fontSize = 13.sp) }
    Actualizacion.novedadesActual.forEach { Text("•  $it", color = Pz.text2, fontSize = 13.sp) }
    if (Actualizacion.hayNueva) AvisoVersion(Modifier.padding(top = 8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
        // buscando is set before the launch, so the button turns into the spinner in the same
        // frame and can't be tapped twice.
        if (buscando.value) Cargando("Buscando…")
        else Boton2("Buscar actualización") { buscando.value = true; scope.launch { RevisarActualizacionConEstado(buscando, msjAct) } }
        Boton2("Reinstalar esta versión") { scope.launch { reinstalarActualizacion(msjAct) } }
    }
    if (msjAct.value.isNotBlank()) Text(msjAct.value, color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
}

/** El aviso de versión nueva (arriba en la app y en Ajustes): sus novedades y «Actualizar», que baja e instala. */
@Composable
internal fun AvisoVersion(modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val ocupado = remember { mutableStateOf(false) }
    Row(modifier.fillMaxWidth().background(Pz.gold.copy(alpha = 0.14f)).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Hay una versión nueva de PinZona: ${Actualizacion.version}" + if (Actualizacion.obligatoria) " (obligatoria)" else "",
                color = Pz.text, fontWeight = FontWeight.SemiBold)
            Actualizacion.novedades.take(3).forEach { Text("•  $it", color = Pz.text2, fontSize = 13.sp) }
        }
        val b = Actualizacion.bajando
        // Actualizacion.bajando is shared state, so every copy of this notice shows the download.
        // Right after the tap, ocupado alone shows "0 %" until bajando has a value. ocupado is
        // cleared once the install call returns.
        if (ocupado.value || b != null) Cargando("Bajando… ${b ?: 0} %")
        else Boton("Actualizar") { ocupado.value = true; scope.launch { AvisosDeVersionInstalar()(); ocupado.value = false } }
    }
}
