package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Balanceo
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Rt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lee el router del balanceo (versión, modelo, puertos y el balanceo que tenga) sin trabar la pantalla. */
fun leer(b: Bal, scope: CoroutineScope) {
    // A blank IP returns before `ocupado` is set, so a rejected read never leaves the screen
    // marked as busy.
    if (b.ip.isBlank()) { b.error = "Escribe la IP del router."; return }
    b.ocupado = true
    b.error = null
    scope.launch {
        // The read runs on Dispatchers.IO. The outcome handlers run back on `scope`, where
        // `leido`, `error` and the line list are updated.
        runCatching { withContext(Dispatchers.IO) { leerBalanceo(b) } }
            .onSuccess { b.leido = true; b.ajustarLineas() }
            .onFailure { b.error = Rt.mensaje(it) }
        // Reached after success and failure alike, because runCatching keeps any exception from
        // skipping this line.
        b.ocupado = false
    }
}

/** Balanceo de internet (PinZona Master): lee el router, arma el plan y lo pone, confirma, mide o deshace. */
@Composable
fun PantallaBalanceo() {
    val b = Bal
    val scope = rememberCoroutineScope()
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }

    // Every action marks the screen busy and clears the last message before it starts. A failure
    // becomes a MAL message, and `ocupado` is cleared whether the work failed or not.
    fun hacer(trabajo: suspend () -> Unit) {
        b.ocupado = true
        msj.value = null
        scope.launch {
            runCatching { trabajo() }.onFailure { msj.value = Rt.mensaje(it) to Tipo.MAL }
            b.ocupado = false
        }
    }

    Pagina {
        Titulo("Balanceo de internet", "Junta de 2 a 4 internet en un MikroTik: uno de respaldo del otro, o repartidos.")
        if (BloqueoMaster("balanceo")) return@Pagina
        Tarjeta(Modifier.fillMaxWidth()) { PantallaBalanceoCampos(b, scope) }
        b.error?.let { Aviso(it, Tipo.MAL, Modifier.padding(top = 8.dp)) }
        msj.value?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(top = 8.dp)) }
        if (!b.leido) return@Pagina

        Tarjeta(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            PantallaBalanceoEstado(b)
            Row(Modifier.padding(top = 8.dp)) { BotonLeerOtraVez(b, scope) }
        }
        // Sin RouterOS 7 no se arma nada: el aviso de arriba lo dice.
        if (!b.version.startsWith("7")) return@Pagina

        val e = b.estado
        if (e != null && e.lineas.isNotEmpty()) {
            Seccion("El balanceo que tiene", e.modo?.texto)
            Tarjeta(Modifier.fillMaxWidth()) {
                e.lineas.forEach { l ->
                    Text("${l.n}. ${l.nombre} · ${l.puerto} · " + when (l.arriba) { true -> "con internet"; false -> "caída"; null -> "sin dato" },
                        color = Pz.text, fontSize = 14.sp)
                }
                if (e.porConfirmar) Aviso("Sin confirmar: si no lo confirmas en unos minutos, el router vuelve solo a como estaba.",
                    Tipo.AVISO, Modifier.padding(top = 6.dp))
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (e.porConfirmar) Boton("Confirmar", enabled = !b.ocupado) {
                        hacer {
                            // The router is read again right after confirming, so the "sin
                            // confirmar" notice reflects what the router now reports. `ok` false
                            // means the router had already reverted.
                            val ok = withContext(Dispatchers.IO) { confirmarBalanceo(b).also { leerBalanceo(b) } }
                            msj.value = if (ok) "Confirmado: el balanceo se queda." to Tipo.OK
                            else "El router ya había vuelto a como estaba. Aplícalo otra vez." to Tipo.AVISO
                        }
                    }
                    Boton2("Medir y reajustar", enabled = !b.ocupado) {
                        // These two set `ocupado` themselves instead of going through `hacer`, so
                        // hacer's message clearing and its final reset of `ocupado` do not run
                        // here.
                        b.ocupado = true
                        scope.launch { medirYReajustar(b, e, msj) }
                    }
                    Boton2("Deshacer", color = Pz.red, enabled = !b.ocupado) {
                        b.ocupado = true
                        // After undoing, the router is re-read through `leer`, which also
                        // refreshes the line list.
                        scope.launch { deshacerYReleer(b, { leer(b, scope) }, msj) }
                    }
                }
            }
        }

        Seccion("Los internet")
        Tarjeta(Modifier.fillMaxWidth()) {
            with(PantallaBalanceoLineas(b)) { Contenido() }
            b.lineas.indices.forEach { LineaBalanceo(b, it) }
        }
        Seccion("Clientes y modo")
        Tarjeta(Modifier.fillMaxWidth()) { with(PantallaBalanceoTarjeta(b)) { Contenido() } }
        Seccion("Qué hace este MikroTik")
        Tarjeta(Modifier.fillMaxWidth()) {
            BalanceoOpciones(b)
            // An exit port is only picked when this MikroTik is not the one selling vouchers.
            if (b.uso != Balanceo.Uso.CON_FICHAS) {
                Text("Puerto de salida", color = Pz.text, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
                SeleccionSalida(b)
            }
        }
        Seccion("Consejos")
        Tarjeta(Modifier.fillMaxWidth()) { Recomendaciones(b) }

        b.pasos.forEach { (t, ok) -> Text((if (ok) "✓ " else "✗ ") + t, color = if (ok) Pz.text else Pz.red, fontSize = 13.sp) }
        if (b.ocupado && b.mensaje.isNotBlank()) Text(b.mensaje, color = Pz.text2, fontSize = 13.sp)
        Boton("Guardar copia y aplicar", Icons.Filled.CallSplit, Modifier.padding(top = 12.dp), enabled = !b.ocupado) {
            // Order: spend the Master use, then clear the old steps. On IO it removes any existing
            // balance, saves a copy, applies the plan and reads back, so `b.estado` shows the
            // result.
            hacer {
                Master.gastar("balanceo")
                b.pasos.clear()
                val r = withContext(Dispatchers.IO) {
                    deshacerSiHay(b)
                    guardarCopiaAntes(b)
                    aplicarPlan(b, b.plan()).also { leerBalanceo(b) }
                }
                b.listo = true
                msj.value = r.texto to Tipo.OK
            }
        }
    }
}

/** Un internet del plan: su nombre, tipo y puerto, y flechas para cambiar el orden. */
@Composable
private fun LineaBalanceo(b: Bal, i: Int) {
    val l = b.lineas[i]
    // Swaps positions `i` and `j` and renumbers both to their new position plus one. Example:
    // moving index 1 up puts `l` at 0 with numero 1, and the other line at 1 with numero 2.
    fun mover(j: Int) {
        val otra = b.lineas[j]
        b.lineas[j] = l.copy(numero = j + 1)
        b.lineas[i] = otra.copy(numero = i + 1)
    }
    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Campo("Internet ${i + 1}", l.nombre, Modifier.width(220.dp)) { b.lineas[i] = l.copy(nombre = it) }
        // The arrows are disabled at the ends, so `mover` never gets an index outside the list.
        IconBtn(Icons.Filled.KeyboardArrowUp, "Subir", disabled = i == 0) { mover(i - 1) }
        IconBtn(Icons.Filled.KeyboardArrowDown, "Bajar", disabled = i == b.lineas.lastIndex) { mover(i + 1) }
    }
    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Opciones(Balanceo.Tipo.entries, l.tipo, { it.texto }) { b.lineas[i] = l.copy(tipo = it) }
        val libres = b.puertos.map { it.first }.filter { p -> p != b.salida && b.lineas.withIndex().none { (k, x) -> k != i && x.puerto == p } }
        Opciones(libres, l.puerto, { it }) { b.lineas[i] = l.copy(puerto = it) }
    }
}
