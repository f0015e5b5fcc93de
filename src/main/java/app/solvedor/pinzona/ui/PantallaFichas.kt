package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Rt
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * A different private `FECHA` from the fibra screen's one: this one adds the time.
 */
private val FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/**
 * Las fichas del router elegido, las más nuevas primero (una vendedora sin "ventas_todas" ve solo
 * las suyas): se crean por plan, se marcan, y las marcadas se imprimen, van a un PDF o se borran.
 */
@Composable
fun PantallaFichas() = Pagina {
    val scope = rememberCoroutineScope()
    // Codes, not fichas, so marks survive a refresh that replaces the objects.
    val marcadas = remember { mutableStateOf(setOf<String>()) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    // Holds the wait text. Null means no job is running, which is what `libre` checks.
    val trabajando = remember { mutableStateOf<String?>(null) }
    var borrar by remember { mutableStateOf(false) }
    Titulo("Fichas", "Las del router, las más nuevas primero.") {
        BotonIcono(Icons.Filled.Refresh, { scope.launch { Rt.refrescar() } }, Rt.cargando)
    }
    if (NecesitaRouter()) return@Pagina
    // A router switch drops the marks, because the codes belong to the previous router.
    LaunchedEffect(Rt.cfg?.id) { marcadas.value = emptySet(); Rt.refrescar() }
    val lista = ModoVendedora.filtrar(Rt.fichas).sortedWith(FichaCreadaDescendente())
    // Marked codes no longer in the list (deleted, or hidden by the filter) are ignored.
    val elegidas = lista.filter { it.codigo in marcadas.value }
    // The plan is null when the ficha's plan isn't among `planesVenta`. Printing gets the pair
    // anyway, while the PDF drops it.
    val cola = elegidas.map { f -> f.codigo to Rt.planesVenta.find { it.nombre == f.plan } }
    // Un trabajo a la vez; su resultado queda en msj.
    fun hacer(espera: String, error: String, trabajo: suspend () -> String) {
        trabajando.value = espera; msj.value = null
        scope.launch { ejecutarTrabajo(msj, trabajando, error, trabajo) }
    }
    val libre = trabajando.value == null

    Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        if (Rt.planesVenta.isEmpty()) Text("Este router aún no tiene planes de fichas.", color = Pz.text2)
        else {
            var plan by remember { mutableStateOf<PlanRouter?>(null) }
            var cuantas by remember { mutableStateOf("1") }
            // Matched by name against the current plans, so a refresh that replaces or removes the
            // chosen plan falls back to the first. `first()` is reached only when the list is not
            // empty.
            val p = Rt.planesVenta.find { it.nombre == plan?.nombre } ?: Rt.planesVenta.first()
            // Blank gives 0, which keeps "Crear" disabled. The field filter caps it at 999.
            val n = cuantas.toIntOrNull() ?: 0
            Text("Crear fichas", color = Pz.text, fontSize = 15.sp)
            Spacer(Modifier.height(8.dp))
            Opciones(Rt.planesVenta, p, { it.bonito }) { plan = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Campo("Cuántas", cuantas, Modifier.width(120.dp), numero = true) { cuantas = it.filter(Char::isDigit).take(3) }
                Spacer(Modifier.width(12.dp))
                Boton("Crear", Icons.Filled.Add, enabled = libre && n > 0) {
                    hacer("Creando $n fichas…", "No se pudieron crear las fichas.") {
                        val hechas = Rt.crearFichas(p, n)
                        "Creé ${hechas.size} ${if (hechas.size == 1) "ficha" else "fichas"} de ${p.bonito}."
                    }
                }
            }
        }
    }

    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // Requires a non-empty list, so an empty screen offers "Marcar todas" rather than "Quitar
        // marcas".
        val todas = lista.isNotEmpty() && elegidas.size == lista.size
        Boton2(if (todas) "Quitar marcas" else "Marcar todas") {
            marcadas.value = if (todas) emptySet() else lista.map { it.codigo }.toSet()
        }
        Text("${elegidas.size} marcadas", color = Pz.text2, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Boton("Imprimir", Icons.Filled.Print, enabled = libre && cola.isNotEmpty()) {
            hacer("Imprimiendo…", "No se pudo imprimir.") { Salida.imprimir(cola) }
        }
        Boton2("PDF", Icons.Filled.PictureAsPdf, enabled = libre && cola.isNotEmpty()) {
            hacer("Armando el PDF…", "No se pudo armar el PDF.") { salidaPdf { cola.mapNotNull { (c, p) -> p?.let { c to it } } } }
        }
        Boton2("Borrar", Icons.Filled.Delete, color = Pz.red, enabled = libre && cola.isNotEmpty()) { borrar = true }
    }
    trabajando.value?.let { Cargando(it) }
    msj.value?.let { Aviso(it.first, it.second, Modifier.padding(bottom = 8.dp)) }
    Rt.error?.let { Aviso(it, Tipo.MAL, Modifier.padding(bottom = 8.dp)) }

    Tarjeta(Modifier.fillMaxWidth(), padding = 0.dp) {
        // The 48 dp spacer lines the header up past the checkbox column.
        Row { Spacer(Modifier.width(48.dp)); Fila("CÓDIGO", "PLAN", "ESTADO", "VENDEDOR", "CREADA", header = true) }
        // Con key cada fila sigue a su ficha cuando la lista cambia de orden (al crear o borrar).
        lista.forEach { f -> key(f.codigo) {
            val marcada = f.codigo in marcadas.value
            Row(Modifier.clickable(onClick = AlternarMarcaFicha(marcada, f, marcadas)), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(marcada, AlternarMarcaFichaCasilla(f, marcadas), colors = CheckboxDefaults.colors(checkedColor = Pz.green))
                Fila(f.codigo, f.plan, f.estado.titulo, f.vendedor.orEmpty(), f.creada?.format(FECHA) ?: "—", mono = setOf(0))
            }
        } }
        // Hidden while loading, so an empty list isn't announced before the first read.
        if (lista.isEmpty() && !Rt.cargando) Fila("No hay fichas en este router.")
    }

    if (borrar) Confirmar(
        "¿Borrar ${elegidas.size} fichas?",
        "Se cortan sus conexiones y se quitan del router. No se puede deshacer.",
        "Sí, borrar",
        onConfirmar = {
            borrar = false
            val codigos = elegidas.map { it.codigo }
            val c = Rt.cfg!!
            hacer("Borrando…", "No se pudieron borrar.") {
                // Uses the router captured at confirm time, even if the selection changes
                // meanwhile.
                Rt.con(c) { h, _ -> h.borrarFichas(codigos) }
                // Marks are cleared only after a successful delete. On failure they stay so the
                // user can retry.
                marcadas.value = emptySet()
                Rt.refrescar()
                "Borré ${codigos.size} ${if (codigos.size == 1) "ficha" else "fichas"}."
            }
        },
        onCancelar = { borrar = false },
    )
}
