/*
 * Builds the Planes screen for the hotspot plans stored on the connected router: the page, a card
 * for plans made elsewhere, the main plan list and a create/edit dialog. The page and the dialog
 * are linked only through two state values, `editar` (a plan to edit) and `nuevo` (the create
 * dialog is open), so clearing either one removes its dialog. DialogoPlan keeps the whole form in
 * one PlanForm value, checks it when Guardar is tapped, and then runs guardarPlan or borrarPlan in
 * a coroutine. Both of those talk to the router through Rt.con and then call Rt.refrescar, so
 * Rt.planesVenta is read again. They return null on success and an error text otherwise, which the
 * dialog shows.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.EstadoReal
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.impresion.durTexto
import kotlinx.coroutines.launch

/**
 * The two dialogs are composed after Pagina, so they are still drawn when the page body returns
 * early at the router check.
 */
@Composable
fun PantallaPlanes() {
    // Qué plan se está editando (null = ninguno) y si el diálogo de crear está abierto.
    var editar by remember { mutableStateOf<PlanRouter?>(null) }
    var nuevo by remember { mutableStateOf(false) }

    Pagina {
        // The title action only sets nuevo; the dialog itself opens at the end of this function,
        // with no original plan.
        Titulo("Planes", "Cuánto dura cada ficha, cuánto cuesta y a qué velocidad.") {
            PlanesAccionNuevo { nuevo = true }
        }
        // When NecesitaRouter() returns true, the rest of the page body is skipped; the dialogs
        // below Pagina are unaffected.
        if (NecesitaRouter()) return@Pagina
        ErrorRouter()

        // The empty notice is held back while Rt.cargando is true, so it does not appear before
        // the first read has finished.
        if (Rt.planesVenta.isEmpty() && !Rt.cargando) {
            Aviso("No tienes planes todavía. Toca \"Nuevo plan\" para crear el primero.", Tipo.INFO)
        }

        // Planes que existen en el router pero que PinZona no creó; se omiten los que no tienen duración.
        val ajenos = Rt.planesVenta.filter { it.origen != "PinZona" && it.segundos != null }
        // The card appears only when at least one plan from another origin has a duration.
        if (ajenos.isNotEmpty()) {
            val scope = rememberCoroutineScope()
            // Qué plan se está pasando a PinZona (por nombre): para deshabilitar su botón y evitar doble toque.
            var pasando by remember { mutableStateOf<String?>(null) }
            // Vuelve a leer el router y luego llama a [listo].
            fun onReload(listo: () -> Unit) { scope.launch { Rt.refrescar(); listo() } }
            Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Seccion("Planes de otro origen", "existen en el router pero no se crearon en PinZona")
                // The verb follows the count: with 3 plans it reads "3 no tienen", with 1 it reads
                // "1 no tiene".
                Aviso(
                    "Traen duración y velocidad, pero ${ajenos.size} no tiene${if (ajenos.size > 1) "n" else ""} precio guardado. " +
                        "Tócalo para completar su precio y pasarlo a PinZona cuando tengas asignado un perfil de sistema — queda listo para crearle fichas.",
                    Tipo.INFO,
                    Modifier.padding(bottom = 8.dp),
                )
                // A divider goes before every row except the first.
                ajenos.forEachIndexed { i, p ->
                    if (i > 0) HorizontalDivider()
                    // Matching is by name, so only the row whose name equals pasando shows the
                    // spinner.
                    val enCurso = pasando == p.nombre
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The text column takes the remaining width, which keeps the button or
                        // spinner at the end of the row.
                        Column(Modifier.weight(1f)) {
                            Text(p.nombre, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                            // A blank equipos value is shown as 1; for example, a 1-hour plan with
                            // no equipos reads like "<durTexto> · 1 equipo(s) · Hecho con X".
                            Text(
                                "${if (p.segundos != null) durTexto(p.segundos) else "sin límite"} · ${p.equipos.ifBlank { "1" }} equipo(s) · ${chip(p.origen)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (enCurso) {
                            Ruedita(size = 28.dp)
                        } else {
                            // The name is set before reloading so the spinner shows at once and a
                            // second tap cannot start another conversion; the reload callback
                            // clears it again and opens the plan in the editor, where saving
                            // makes it a PinZona plan.
                            TextButton(onClick = {
                                pasando = p.nombre
                                onReload { pasando = null; editar = Rt.planesVenta.find { it.nombre == p.nombre } ?: p }
                            }) { Text("Convertir") }
                        }
                    }
                }
            }
        }

        // Choosing Editar in the main list writes to the same editar state as Convertir, so both
        // paths open the same DialogoPlan.
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) { PlanesEditor(onEdit = { editar = it }) }
    }

    // Each dialog's close callback resets the state that opened it, which takes the dialog out of
    // composition and discards its remembered form.
    if (nuevo) DialogoPlan(original = null) { nuevo = false }
    editar?.let { original -> DialogoPlan(original = original) { editar = null } }
}

/**
 * DialogoPlan: All of its state is remembered when the dialog enters composition, so the form is
 * seeded from original only at that moment.
 */
@Composable
private fun DialogoPlan(original: PlanRouter?, cerrar: () -> Unit) {
    val scope = rememberCoroutineScope()
    // New plans start from a default PlanForm and edits start from planFormDesde. Every change
    // replaces the whole value through copy, which triggers recomposition.
    val form = remember { mutableStateOf(original?.let { planFormDesde(it) } ?: PlanForm()) }
    // avanzado shows the advanced section. guardando blocks closing and both buttons while a
    // router call runs. mensaje holds the error shown at the bottom, and aBorrar opens the delete
    // confirmation.
    val avanzado = remember { mutableStateOf(false) }
    val guardando = remember { mutableStateOf(false) }
    val mensaje = remember { mutableStateOf<String?>(null) }
    val aBorrar = remember { mutableStateOf(false) }
    // Read again on every recomposition. Empty or unreadable text gives 0.0, and that value feeds
    // both the currency hint and guardarPlan.
    val precio = Dinero.leerNumero(form.value.precio) ?: 0.0

    // Número entero de un campo de texto; 0 si no se puede leer.
    fun n(s: String): Long = s.trim().toLongOrNull() ?: 0L

    // Taps outside the dialog are ignored while saving or deleting, so the coroutine's result
    // always finds the dialog open.
    AlertDialog(
        onDismissRequest = { if (!guardando.value) cerrar() },
        containerColor = Pz.fondo,
        shape = RoundedCornerShape(8.dp),
        title = { Text(if (original == null) "Nuevo plan" else "Editar \"${original.nombre}\"") },
        confirmButton = {
            Button(colors = ButtonDefaults.buttonColors(containerColor = Pz.green), onClick = {
                val f = form.value
                when {
                    // The rules are checked in this order and the first one that fails sets
                    // mensaje without calling the router. A duration of zero or less is rejected
                    // first.
                    f.segundos <= 0 -> mensaje.value = "Ponle una duración al plan."
                    // The burst is checked only when it is on and the plan has a speed limit, the
                    // same condition under which its fields are shown.
                    f.rafaga && !f.sinLimite && f.rafagaMal ->
                        mensaje.value = "La ráfaga tiene que ser más rápida que la bajada del plan."
                    // Expiry applies only to paused time. Because the field turns an empty entry
                    // into "0", clearing it leads to this message rather than quietly turning
                    // expiry off.
                    !f.corrido && f.vence.isNotBlank() && f.venceSeg <= 0L ->
                        mensaje.value = "Pon en cuánto tiempo vence la ficha, o apaga el vencimiento."
                    else -> {
                        // guardando is set before the launch, so the button switches to
                        // "Guardando…" and is disabled at once.
                        guardando.value = true
                        mensaje.value = null
                        scope.launch {
                            val error = guardarPlan(original, form.value, precio)
                            guardando.value = false
                            // On success the dialog closes; on failure it stays open with the
                            // router's error text.
                            if (error == null) cerrar() else mensaje.value = error
                        }
                    }
                }
            }, enabled = !guardando.value) { Text(if (guardando.value) "Guardando…" else "Guardar") }
        },
        dismissButton = {
            TextButton(onClick = cerrar, enabled = !guardando.value) { Text("Cancelar") }
        },
        text = {
            Column(
                Modifier.width(560.dp).heightIn(max = 600.dp).verticalScroll(rememberScrollState()),
                Arrangement.Top,
                Alignment.Start,
            ) {
                // Plans from another origin are warned about because saving rewrites them as
                // PinZona plans.
                if (original != null && original.origen != "PinZona") {
                    Aviso("Este plan lo creó ${original.origen}. Si lo guardas aquí, pasa a " +
                          "manejarlo PinZona.", Tipo.AVISO, Modifier.padding(bottom = 8.dp))
                }
                Text("Duración", color = Pz.text, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Days, hours and minutes are separate text fields; PlanForm combines them
                    // into segundos.
                    Campo("Días", form.value.d, Modifier.weight(1f), numero = true) { form.value = form.value.copy(d = it) }
                    Campo("Horas", form.value.h, Modifier.weight(1f), numero = true) { form.value = form.value.copy(h = it) }
                    Campo("Minutos", form.value.m, Modifier.weight(1f), numero = true) { form.value = form.value.copy(m = it) }
                }
                // true means corrido (the clock keeps running after disconnecting), and false
                // means paused time.
                Opciones(listOf(true, false), form.value.corrido,
                         { if (it) "Tiempo corrido" else "Tiempo pausado" },
                         { form.value = form.value.copy(corrido = it) })
                Text(if (form.value.corrido) "Corre desde que se conecta, aunque se desconecte."
                     else "Solo corre mientras está conectado.", color = Pz.text2, fontSize = 12.sp)
                // Expiry controls exist only for paused time. For corrido plans, guardarPlan
                // builds the script from segundos instead.
                if (!form.value.corrido) {
                    // Turning the switch on presets 48 hours; turning it off sets vence to "", and
                    // a blank vence is the marker for no expiry used throughout.
                    Interruptor(
                        "Vencimiento",
                        "Si no gasta el tiempo en ese plazo desde que se conecta por primera vez, la ficha se vence",
                        form.value.vence.isNotBlank(),
                    ) { form.value = form.value.copy(vence = if (it) "48" else "", venceDias = false) }
                    if (form.value.vence.isNotBlank()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Campo("Vence en", form.value.vence, Modifier.width(140.dp), numero = true)
                                { v -> form.value = form.value.copy(vence = v.filter { it.isDigit() }.take(4).ifBlank { "0" }) }
                            Opciones(listOf(false, true), form.value.venceDias,
                                { if (it) "Días" else "Horas" },
                                { form.value = form.value.copy(venceDias = it) })
                        }
                        Text("Ejemplo: ficha de ${form.value.sugerido} que vence en " +
                             "${form.value.venceTexto}. Si el cliente no la termina de usar en " +
                             "${form.value.venceTexto} desde que entra, se vence.",
                            color = Pz.text2, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Names are cut to 30 characters. A blank name is replaced by sugerido only when
                // saving.
                Campo("Nombre del plan", form.value.nombre, Modifier.fillMaxWidth(),
                      ayuda = "Si lo dejas vacío se llama \"${form.value.sugerido}\"")
                      { form.value = form.value.copy(nombre = it.take(30)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The form's currency is added if Dinero.monedas lacks it, so the selector can
                    // still show the current choice.
                    val monedas = (Dinero.monedas + form.value.mon).distinct()
                    // For the hint under the price: with no other currencies there is no hint.
                    // Otherwise each conversion that Dinero.convertir can compute is joined as "=
                    // a · b", and if none can be computed the user is asked to set a rate.
                    val otras = Dinero.monedas.filter { it != form.value.mon }
                    // Debajo del precio se muestra lo que vale en las otras monedas, si hay tasa.
                    Campo("Precio (${Dinero.simbolo(form.value.mon)})", form.value.precio, Modifier.weight(1f),
                          numero = true,
                          ayuda = if (otras.isEmpty()) null
                                  else otras.mapNotNull { o ->
                                      Dinero.convertir(precio, form.value.mon, o)?.let { Dinero.fmt(it, o) }
                                  }.takeIf { it.isNotEmpty() }
                                      ?.joinToString(" · ", prefix = "= ")
                                      ?: "Pon la tasa en Ajustes para ver la otra moneda")
                          { form.value = form.value.copy(precio = it) }
                    // The selector appears only with more than one currency. Picking one also sets
                    // precioBs true only for Divisa.VES.
                    if (monedas.size > 1) {
                        Opciones(monedas, form.value.mon, { Dinero.simbolo(it) },
                                 { form.value = form.value.copy(precioBs = it == Divisa.VES, mon = it) })
                    }
                }
                Text("Velocidad por cliente (Mbps). 0 y 0 = sin límite",
                     modifier = Modifier.padding(top = 6.dp),
                     color = Pz.text, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Campo("Bajada", form.value.bajada, Modifier.weight(1f), numero = true)
                          { form.value = form.value.copy(bajada = it) }
                    Campo("Subida", form.value.subida, Modifier.weight(1f), numero = true)
                          { form.value = form.value.copy(subida = it) }
                    Campo("Equipos por ficha", form.value.equipos, Modifier.weight(1f), numero = true)
                          { form.value = form.value.copy(equipos = it) }
                }
                // Turning the burst on from off pre-fills twice the plan speeds, with at least 2
                // down and 1 up; for example, bajada "5" and subida "" give 10 and 1. Turning it
                // off, or on again, only changes the flag and keeps any typed values.
                Interruptor(
                    "Ráfaga al arrancar",
                    "Va más rápido unos segundos al abrir páginas o videos y después baja a la velocidad del plan",
                    form.value.rafaga, !form.value.sinLimite,
                    { e -> form.value = if (e && !form.value.rafaga) form.value.copy(
                        rafaga = true,
                        rafagaBajada = (n(form.value.bajada) * 2).coerceAtLeast(2L).toString(),
                        rafagaSubida = (n(form.value.subida) * 2).coerceAtLeast(1L).toString(),
                    ) else form.value.copy(rafaga = e) })
                if (form.value.rafaga && !form.value.sinLimite) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Campo("Bajada en ráfaga (Mbps)", form.value.rafagaBajada, Modifier.weight(1f), numero = true)
                              { form.value = form.value.copy(rafagaBajada = it) }
                        Campo("Subida en ráfaga (Mbps)", form.value.rafagaSubida, Modifier.weight(1f), numero = true)
                              { form.value = form.value.copy(rafagaSubida = it) }
                        Campo("Dura (segundos)", form.value.rafagaSeg, Modifier.weight(1f), numero = true)
                              { form.value = form.value.copy(rafagaSeg = it) }
                    }
                    // Gives live feedback under the burst fields: red error text while rafagaMal
                    // is true, otherwise the rafagaTexto summary.
                    Text(
                        if (form.value.rafagaMal)
                            "La ráfaga tiene que ser más rápida que la bajada del plan."
                        else form.value.rafagaTexto,
                        color = if (form.value.rafagaMal) Pz.red else Pz.text2,
                        fontSize = 12.sp,
                    )
                }
                // The switch is the inverse of pin: on means user and password, and off means a
                // single code.
                Interruptor(
                    "Usuario y clave",
                    if (form.value.pin) "Apagado: la ficha es un solo código (PIN)"
                    else "Cada ficha lleva usuario y una clave aparte (se ve en Fichas y sale impresa)",
                    !form.value.pin) { form.value = form.value.copy(pin = !it) }
                TextButton({ avanzado.value = !avanzado.value }) {
                    Text(if (avanzado.value) "Ocultar opciones avanzadas" else "Opciones avanzadas")
                }
                if (avanzado.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Non-numeric input is ignored, so the field keeps its old value. Numbers
                        // are clamped to 4..12: "20" becomes 12, and typing "1" on the way to "10"
                        // first becomes 4.
                        Campo("Largo del código", form.value.largo.toString(), Modifier.weight(1f), numero = true)
                              { it.toIntOrNull()?.let { n -> form.value = form.value.copy(largo = n.coerceIn(4, 12)) } }
                        // Only letters and digits are kept, at most 4.
                        Campo("Letras al inicio (opcional)", form.value.prefijo, Modifier.weight(1f))
                              { form.value = form.value.copy(prefijo = it.filter { c -> c.isLetterOrDigit() }.take(4)) }
                    }
                    Interruptor("Solo números", "Más fácil de escribir en el teléfono",
                                form.value.soloNumeros)
                                { form.value = form.value.copy(soloNumeros = it) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The amount is stored as text with a GB/MB flag; guardarPlan converts it
                        // to bytes.
                        Campo("Límite de datos (vacío = sin límite)", form.value.datos, Modifier.weight(1f), numero = true)
                              { form.value = form.value.copy(datos = it) }
                        Opciones(listOf(true, false), form.value.datosGb, { if (it) "GB" else "MB" },
                                 { form.value = form.value.copy(datosGb = it) })
                    }
                    Campo("Minutos sin uso para desconectar", form.value.sinUso, Modifier.fillMaxWidth(), numero = true)
                          { form.value = form.value.copy(sinUso = it) }
                    Interruptor("Recordar el equipo (MAC cookie)",
                                "El cliente no tiene que escribir el código cada vez",
                                form.value.macCookie)
                                { form.value = form.value.copy(macCookie = it) }
                    // Shows, in monospace, the text that PlanForm.comandos() produces for the
                    // current form.
                    Text(form.value.comandos(), Modifier.padding(top = 6.dp),
                         color = Pz.text3, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                // A single place for both validation messages and router errors.
                mensaje.value?.let { Aviso(it, Tipo.MAL, Modifier.padding(top = 8.dp)) }
                // Deleting is offered only for existing plans; it opens the confirmation below.
                if (original != null) {
                    TextButton({ aBorrar.value = true }, modifier = Modifier.padding(top = 6.dp)) {
                        Text("Eliminar plan")
                    }
                }
            }
        })

    // The confirmation is composed outside the AlertDialog and re-reads the plan's fichas from Rt
    // on every recomposition.
    if (aBorrar.value && original != null) {
        // Cuántas fichas se van con el plan, y cuántas ya se usaron (esas dejan de
        // contar en Ventas).
        val lasFichas = Rt.fichasDelPlan(original)
        // Any state other than SIN_USAR counts as used.
        val usadas = lasFichas.count { it.estado != EstadoReal.SIN_USAR }
        // For example: no fichas gives "No tiene fichas."; one unused ficha gives "También se
        // borran su ficha."; 5 fichas with 2 used give "...sus 5 fichas (2 ya usadas, que dejan de
        // contar en Ventas)."
        Confirmar(
            titulo = "¿Eliminar el plan \"${original.nombre}\"?",
            detalle = if (lasFichas.isEmpty()) "No tiene fichas."
                else "También se borran ${if (lasFichas.size == 1) "su ficha" else "sus ${lasFichas.size} fichas"}" +
                     (if (usadas > 0) " ($usadas ya usadas, que dejan de contar en Ventas)." else "."),
            accion = "Eliminar plan",
            onConfirmar = {
                aBorrar.value = false
                guardando.value = true
                scope.launch {
                    // aBorrar was cleared first so the confirmation closes, and guardando keeps
                    // the edit dialog locked until the deletion ends.
                    val error = borrarPlan(original)
                    guardando.value = false
                    if (error == null) cerrar() else mensaje.value = error
                }
            },
            onCancelar = { aBorrar.value = false })
    }
}

/** Quién hizo el plan, para la lista de los de otro origen. */
private fun chip(origen: String): String = "Hecho con $origen"

/** El botón "Nuevo plan" del título. */
@Composable
fun PlanesAccionNuevo(onClick: () -> Unit) = Boton("Nuevo plan", Icons.Filled.Add, onClick = onClick)

/** La lista de planes; "Editar" de una fila pasa ese plan a [onEdit]. */
@Composable
fun ColumnScope.PlanesEditor(onEdit: (PlanRouter) -> Unit) {
    // PlanCardContent writes the chosen plan here. The LaunchedEffect keyed on that plan forwards
    // it to onEdit and then clears it, so picking the same plan again fires once more.
    val editar = remember { mutableStateOf<PlanRouter?>(null) }
    // Content is called with PlanCardContent as its receiver.
    with(PlanCardContent(editar)) { Content() }
    editar.value?.let { LaunchedEffect(it) { onEdit(it); editar.value = null } }
}

/** Texto del error de una acción en el router. */
private fun errorDe(e: Exception, si: String): String = Rt.mensaje(e).ifBlank { e.message ?: si }

/**
 * Guarda el plan del formulario en el router elegido (perfil del hotspot con la línea `# PZ|v2|…`);
 * con [original], ese perfil se cambia (y se renombra si cambió el nombre). null = listo.
 */
private suspend fun guardarPlan(original: PlanRouter?, f: PlanForm, precio: Double): String? {
    // Without a configured router, the call returns this message and does no network work.
    val c = Rt.cfg ?: return "Primero conecta un router."
    // Keeps digits, dots and commas, and turns commas into dots; for example, "1,5" gives 1.5,
    // "abc" gives 0.0, and "1.000,5" becomes "1.000.5", which fails to parse and gives 0.0.
    fun num(t: String) = t.filter { it.isDigit() || it == '.' || it == ',' }.replace(',', '.').toDoubleOrNull() ?: 0.0
    return try {
        // Equipos is at least 1. Data is turned into bytes with 1 shl 30 for GB and 1 shl 20 for
        // MB, so "2" GB gives 2147483648. The script is scriptCorrido(segundos, asegurar) for
        // corrido plans, scriptCorrido(venceSeg) for paused plans with expiry, and empty
        // otherwise. original?.nombre is null for a new plan.
        Rt.con(c) { h, _ ->
            h.guardarPlan(
                f.nombre.trim().ifBlank { f.sugerido }, f.rateLimit, num(f.equipos).toInt().coerceAtLeast(1),
                num(f.sinUso).toInt(), f.macCookie, f.segundos, f.corrido, precio, f.mon == Divisa.VES,
                f.prefijo, f.largo, f.soloNumeros, (num(f.datos) * (if (f.datosGb) 1L shl 30 else 1L shl 20)).toLong(),
                if (f.corrido) Rt.scriptCorrido(f.segundos, asegurar = true)
                else if (f.venceSeg > 0) Rt.scriptCorrido(f.venceSeg) else "",
                original?.nombre, f.venceSeg, f.mon.marca, !f.pin,
            )
        }
        // The refresh happens inside the same try, so if it throws, an error text is returned even
        // though the write has already finished.
        Rt.refrescar()
        null
    } catch (e: Exception) {
        // The text comes first from Rt.mensaje(e), then from the exception message, and last from
        // the fixed fallback.
        errorDe(e, "No se pudo guardar el plan.")
    }
}

/** Borra del router elegido las fichas del plan y luego su perfil. null = listo. */
private suspend fun borrarPlan(original: PlanRouter): String? {
    val c = Rt.cfg ?: return "Primero conecta un router."
    // The codes come from the fichas Rt already holds for this plan, collected before connecting.
    val codigos = Rt.fichasDelPlan(original).map { it.codigo }
    return try {
        // Within one Rt.con call, the plan's fichas are deleted first and then its profile by
        // name.
        Rt.con(c) { h, _ -> h.borrarFichas(codigos); h.borrarPlan(original.nombre) }
        Rt.refrescar()
        null
    } catch (e: Exception) {
        errorDe(e, "No se pudo borrar el plan.")
    }
}
