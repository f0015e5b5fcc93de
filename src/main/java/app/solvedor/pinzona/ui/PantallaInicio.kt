/*
 * Builds the home and sales screens with Jetpack Compose. It reads router, plan and sales state
 * from Rt, account data from Nube, rates from Tasas, and the seller restrictions from
 * ModoVendedora. The home screen stacks a greeting, rates, notices, today's totals, a grid of
 * quick-create plan cards and a live list of connected devices. Tapping a plan card writes that
 * plan into a shared state, which opens DialogoCrearFichas; closing the dialog clears the state.
 * The sales screen turns the chosen period into a start date, filters sales the same way and shows
 * totals per currency, groupings and a detail table. Several notices start their own router reads
 * in LaunchedEffect keyed on the router id, so they reload when another router is selected.
 */
package app.solvedor.pinzona.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TableView
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Balanceo
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.FichaReal
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Monitoreo
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Tasas
import app.solvedor.pinzona.impresion.Informes
import app.solvedor.pinzona.impresion.durTexto
import app.solvedor.pinzona.mikrotik.Mikroticket
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Refresh control for the router data: a loading indicator while a read runs, otherwise a button
 * that launches refrescarRouter.
 */
@Composable
fun BotonRefrescar() {
    // The scope belongs to this composable, so a refresh launched from it is cancelled if the
    // button leaves the composition.
    val scope = rememberCoroutineScope()
    // While Rt.cargando is true the button is not drawn, so a second refresh cannot be started
    // from here during a read.
    if (Rt.cargando) {
        Cargando("Leyendo el router…")
    } else {
        Boton2("Actualizar", Icons.Filled.Refresh, onClick = {
            scope.launch { refrescarRouter() }
        })
    }
}

/**
 * The crear state lives outside Pagina, so the dialog at the end is reached even when the page
 * returns early because no router is configured.
 */
@Composable
fun PantallaInicio() {
    // Plan tocado para el diálogo de crear fichas (null = cerrado).
    val crear = remember { mutableStateOf<PlanRouter?>(null) }

    Pagina {
        // Nombre a mostrar: en modo vendedora el suyo, si no el de la cuenta.
        val nombre = if (ModoVendedora.activo) ModoVendedora.nombre else Nube.cuenta?.nombre
        // Only the text before the first space is kept. A null or blank result falls back to the
        // greeting without a name.
        val primer = nombre?.substringBefore(' ')
        val hola = if (!primer.isNullOrBlank()) "¡Hola, $primer!" else "¡Hola!"
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Dibujo del modelo del router configurado.
            Rt.cfg?.let { c ->
                RouterDibujo(c.modelo, 72.dp)
                Spacer(Modifier.width(14.dp))
            }
            // Weight 1 gives the title all the width left beside the router drawing, and the
            // refresh button is drawn inside the title.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Titulo(
                    hola,
                    Rt.cfg?.let { c ->
                        val info = Rt.info
                        // Once Rt.info has been read, the subtitle shows the commercial model name
                        // and the RouterOS version from the config. Before that it shows the host.
                        val detalle =
                            if (info != null) "${nombreComercial(c.modelo)} · RouterOS ${c.version}"
                            else c.host
                        "${c.nombre} · $detalle"
                    },
                ) { BotonRefrescar() }
            }
        }

        // Tasas guardadas y botón de la calculadora.
        Row(Modifier.padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { TasasChiquitas() }
            BotonCalculadora()
        }

        AvisoLicencia()

        AvisoPlanCuenta()

        // The master chip is hidden in limited seller mode.
        if (!ModoVendedora.limitado) {
            Box(Modifier.padding(bottom = 10.dp), contentAlignment = Alignment.TopStart) {
                ChipMaster()
            }
        }

        // Sin router configurado no se muestra el resto de la pantalla.
        if (NecesitaRouter()) return@Pagina

        // AvisoHotspotApagado, AvisoSalud and AvisoMikroticket below draw nothing when they have
        // nothing to report.
        ErrorRouter()

        AvisoHotspotApagado()

        AvisoSalud()

        AvisoRouterOs()

        AvisoMikroticket()

        // Ventas desde hoy, filtradas según el modo vendedora.
        val hoy = ModoVendedora.filtrar(Rt.ventasDesde(LocalDate.now()))

        // The balancing notice appears only in unrestricted mode and loads its own state from the
        // router.
        if (!ModoVendedora.limitado) BalanceoInicio()

        RouterEnVivo()

        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // ContenidoVentas and TarjetaVendidoHoy receive the same filtered list, so the count
            // and the amount describe the same sales.
            Tarjeta(Modifier.weight(1f)) { ContenidoVentas(hoy) }
            Tarjeta(Modifier.weight(1f)) { TarjetaVendidoHoy(hoy) }
            Tarjeta(Modifier.weight(1f)) {
                // Lo vendido de siempre (con el mismo filtro de la vendedora), por moneda.
                val todas = ModoVendedora.filtrar(Rt.vendidas)
                // There is one total per currency, in Dinero.monedas order. The index is passed so
                // that only the first total is drawn in green.
                Dinero.monedas.forEachIndexed { i, d -> TarjetaTotalEn(d, todas, i) }
                TarjetaFichasVendidas(todas)
            }
        }

        Seccion("Crear fichas rápido")
        // The empty message waits until loading has finished, so an empty list during a read does
        // not show it.
        if (Rt.planesVenta.isEmpty() && !Rt.cargando) {
            Tarjeta(Modifier.fillMaxWidth()) {
                Text("Este router aún no tiene planes para vender. Créalos en Planes.", color = Pz.text2)
            }
        } else {
            // 4 fichas por fila; los huecos de la última fila se rellenan con espacios.
            val filas = Rt.planesVenta.chunked(4)
            filas.forEach { fila ->
                Row(
                    Modifier.padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    fila.forEach { p ->
                        Tarjeta(Modifier.weight(1f).height(150.dp)) {
                            // The card writes its plan into crear, which opens DialogoCrearFichas
                            // at the end of PantallaInicio.
                            ContenidoFicha(p, crear)
                        }
                    }
                    // Example: 6 plans give rows of 4 and 2. The second row gets 2 weighted
                    // spacers, so its cards keep the same width as the cards above.
                    repeat(4 - fila.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        // Se vuelve a cargar al cambiar de router.
        val routerSel = Rt.cfg?.id
        // Keyed on the router id, this runs on first display and again whenever another router is
        // selected. It skips the read if one is already in progress.
        LaunchedEffect(routerSel) { if (!Rt.cargando) refrescarRouter() }

        // Se actualiza al cambiar de router o de cantidad de conectados.
        LaunchedEffect(routerSel, Rt.activos.size) { if (!Rt.cargando) refrescarRouter() }
        // Live header: a pulsing dot, the connected count, and the current download and upload
        // speeds read from Rt.
        Row(
            Modifier.padding(top = 22.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PuntoVivo()
            Spacer(Modifier.width(6.dp))
            Text(
                "EN VIVO", color = Pz.green, fontSize = 12.sp,
                fontWeight = FontWeight.Black, letterSpacing = 2.sp,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "Conectados ahora · ${cuenta(Rt.activos.size, "equipo", "equipos")}",
                Modifier.weight(1f), color = Pz.text, fontWeight = FontWeight.SemiBold,
            )
            // Tráfico en vivo de bajada y subida.
            Text(
                "↓ ${velocidad(Rt.vivoBajada)}   ↑ ${velocidad(Rt.vivoSubida)}",
                color = Pz.text2, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
            )
        }
        // Mensaje del último resultado.
        val avisoEstado = remember {
            mutableStateOf<Pair<String, Tipo>?>(null)
        }
        // When a message and its type are stored, they are shown as a notice above the connected
        // list.
        avisoEstado.value?.let { (t, tipo) ->
            Aviso(t, tipo, Modifier.padding(bottom = 8.dp))
        }
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) { ContenidoAviso(avisoEstado) }

        if (!ModoVendedora.limitado) {
            // The upcoming-features block appears only in unrestricted mode.
            Proximamente()
        }
    }

    // Diálogo de crear fichas del plan tocado.
    crear.value?.let { r ->
        DialogoCrearFichas(r) { crear.value = null }
    }
}

/** Tarjeta de ventas de hoy: cantidad, o aviso de que aún no hay. */
@Composable
private fun ContenidoVentas(hoy: List<*>) {
    // Only the size of the list is read, which is why any element type is accepted.
    Column(Modifier.padding(18.dp)) {
        Text(
            "Ventas de hoy", color = Pz.text2, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Example: 0 sales show the empty message, while 3 sales show cuenta(3, "venta",
        // "ventas").
        Text(
            if (hoy.isEmpty()) "Aún no hay ventas hoy" else cuenta(hoy.size, "venta", "ventas"),
            color = Pz.text, fontSize = 16.sp,
        )
    }
}

/** Tarjeta de una ficha rápida; al tocar abre el diálogo de crear fichas de ese plan. */
@Composable
private fun ContenidoFicha(p: PlanRouter, crear: MutableState<PlanRouter?>) {
    // clickable comes before padding, so the whole card area, padding included, responds to a tap.
    Column(
        Modifier
            .fillMaxSize()
            .clickable { crear.value = p }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // En vendedora el precio es en USD solo si así lo crearon; si no, en Bs.S.
        val usd = if (p.moneda == Divisa.USD) p.monto ?: 0.0 else 0.0
        // Example: in limited mode, a plan created in USD with monto 5.0 shows its name followed
        // by $ and Fmt.num(5.0). A plan in another currency, or in USD without an amount, shows
        // the Bs price instead, and a missing Bs price prints as 0.
        val precio = if (ModoVendedora.limitado && usd > 0) {
            "${p.nombre} $${Fmt.num(usd)}"
        } else {
            "${p.nombre} ${Fmt.num(p.bs ?: 0.0)} Bs"
        }
        // Weight 1 gives the price all the height not used by the duration line. It wraps up to
        // three lines and then ends with an ellipsis.
        Text(
            precio,
            Modifier.fillMaxWidth().weight(1f),
            color = Pz.text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        // Plans without segundos get no duration line.
        if (p.segundos != null) {
            Text(
                durTexto(p.segundos), color = Pz.green, fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Tarjeta con los equipos conectados ahora. */
@Composable
private fun ContenidoAviso(aviso: MutableState<Pair<String, Tipo>?>) {
    Column(Modifier.padding(18.dp)) {
        // Each connected entry is printed with its toString on a single monospaced, non-wrapping
        // line.
        Rt.activos.forEach { activo ->
            Text(
                activo.toString(), color = Pz.text2, fontSize = 12.sp,
                fontFamily = FontFamily.Monospace, maxLines = 1, softWrap = false,
            )
        }
    }
}

/**
 * Sales screen. periodo is remembered outside Pagina, while the export message excel is remembered
 * inside it.
 */
@Composable
fun PantallaVentas() {
    var periodo by remember { mutableStateOf(Periodo.HOY) }

    Pagina {
        var excel by remember { mutableStateOf<String?>(null) }

        Titulo(
            "Ventas",
            "Se cuenta como vendida cuando el cliente usa la ficha."
        ) {}
        if (NecesitaRouter()) return@Pagina
        ErrorRouter()

        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                Opciones(Periodo.entries, periodo, { it.titulo }) { periodo = it }
            }
            // The export computes the same start date and filtered list as the page below, so the
            // file holds the sales shown on screen.
            Boton2("Exportar a Excel", Icons.Filled.TableView,
                   onClick = {
                       // Primer día que entra en el período elegido.
                       val desde = when (periodo) {
                           Periodo.HOY -> LocalDate.now()
                           // SEMANA counts today plus the six days before it, seven days in all.
                           Periodo.SEMANA -> LocalDate.now().minusDays(6)
                           Periodo.MES -> LocalDate.now().withDayOfMonth(1)
                           Periodo.TODO -> LocalDate.of(2000, 1, 1)
                       }
                       val lista = ModoVendedora.filtrar(
                           if (periodo == Periodo.TODO) Rt.vendidas
                           else Rt.ventasDesde(desde))
                       excel = runCatching {
                           val f = Informes.ventasExcel(lista, periodo.titulo)
                           // The file is opened right after it is written, and its absolute path
                           // becomes the message.
                           Sistema.abrir(f)
                           "Guardado en ${f.absolutePath}"
                       }.getOrElse { "No se pudo: ${it.message}" }
                   })
        }
        excel?.let {
            Text(it, Modifier.padding(top = 4.dp), Pz.text3, fontSize = 12.sp)
        }

        // Primer día que entra en el período elegido.
        val desde = when (periodo) {
            Periodo.HOY -> LocalDate.now()
            Periodo.SEMANA -> LocalDate.now().minusDays(6)
            Periodo.MES -> LocalDate.now().withDayOfMonth(1)
            Periodo.TODO -> LocalDate.of(2000, 1, 1)
        }
        val ventas = ModoVendedora.filtrar(
            if (periodo == Periodo.TODO) Rt.vendidas
            else Rt.ventasDesde(desde))

        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Dinero.monedas.forEachIndexed { i, div ->
                Tarjeta(Modifier.weight(1f)) {
                    Text(div.nombre.uppercase(), fontSize = 11.sp,
                        color = if (i == 0) Pz.text2 else Pz.text3)
                    // Each currency card sums only the amounts that a sale has in that currency. A
                    // sale without that currency adds 0.
                    Text("+ " + Dinero.fmt(ventas.sumOf {
                        it.montos[div] ?: 0.0
                    }, div), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    // A sale's cost is counted only in cards for currencies it has an amount in,
                    // so a sale priced in two currencies adds its cost to both cards.
                    Text("costo " + Dinero.fmt(ventas.sumOf {
                        if (div in it.montos) it.costo else 0.0
                    }, div), fontSize = 11.sp, color = Pz.text3)
                }
            }
            Tarjeta(Modifier.weight(1f)) {
                Text("FICHAS", fontSize = 11.sp, color = Pz.text3)
                Text("${ventas.size}", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Row(Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f)) {
                Seccion("Por plan")
                // Sales are grouped by plan name. Resumen orders the groups by key.
                Resumen(ventas.groupBy { it.plan })
            }
            if (!ModoVendedora.limitado) Column(Modifier.weight(1f)) {
                Seccion("Por vendedor")
                // Sales without a seller are grouped under Dueño. This column is omitted in
                // limited mode.
                Resumen(ventas.groupBy { it.vendedor ?: "Dueño" })
            }
        }

        Seccion("Detalle")
        if (ventas.isEmpty()) Text("No hay ventas en este tiempo.",
                                   color = Pz.text2) else
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            // The header and every row receive the same mono set, so the columns line up in style.
            Fila("CÓDIGO", "PLAN", "CLIENTE", "VALOR", header = true, mono = setOf(0))
            // Newest sales first, ordered by creada.
            ventas.sortedByDescending { it.creada }.forEach {
                // The duration comes from the current plan with the same name. If no such plan
                // exists, it comes from the sale's own limite through Mikroticket.intervalo. A
                // blank client is replaced by a space.
                Fila(it.codigo,
                     "${it.plan} · ${durTexto(Rt.planesVenta.find { p -> p.nombre == it.plan }?.segundos ?: Mikroticket.intervalo(it.limite))}",
                     it.cliente.ifBlank { " " },
                     Dinero.texto(it.montos),
                     mono = setOf(0))
            }
        }
    }
}

/**
 * One row per group, showing the count and the total in the main currency. An empty map shows a
 * dash.
 */
@Composable
private fun Resumen(g: Map<String, List<FichaReal>>) {
    Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
        if (g.isEmpty()) Text("—", Modifier.padding(16.dp), color = Pz.text3)
        // Groups are ordered by key in descending order, not by count or amount. Each row after
        // the first is preceded by a divider.
        g.entries.sortedByDescending { it.key }.forEachIndexed { i, (k, v) ->
            if (i > 0) HorizontalDivider(color = Pz.borde)
            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Text(k, Modifier.weight(1f), color = Pz.text)
                // Example: a group of 3 sales shows "3 · " followed by Rt.total of those sales,
                // formatted in Dinero.principal.
                Text("${v.size} · ${Dinero.fmt(Rt.total(v), Dinero.principal)}", color = Pz.text2)
            }
        }
    }
}

@Composable
fun AvisoHotspotApagado() {
    // Shown only when the hotspot is reported off and a router is configured.
    if (!Rt.hotspotApagado || Rt.cfg == null) return
    // The row opens Herramientas only outside limited mode. In limited mode the text asks the user
    // to tell the owner instead.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Pz.red.copy(alpha = 0.16f))
            .clickable(enabled = !ModoVendedora.limitado) { Nav.actual = Pantalla.Herramientas }
            .padding(14.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.WifiOff, null, tint = Pz.red)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Hotspot apagado", color = Pz.text, fontWeight = FontWeight.Bold)
            Text(
                "TODAS las fichas quedan libres: todos navegan gratis, sin ficha. " +
                    (if (ModoVendedora.limitado) "Avísale al dueño." else "Toca aquí para prenderlo."),
                color = Pz.text2, fontSize = 13.sp
            )
        }
    }
}

/** Las tasas en una fila. Cuál se usa está marcado para que nadie tenga
 *  que pararse a pensarlo. Al tocarla se abre Ajustes. */
@Composable
fun TasasChiquitas() {
    /** Una tasa: nombre, valor en Bs (o raya si no hay) y marca si es la que se usa. */
    @Composable
    fun Una(nombre: String, v: Double, usa: Boolean) {
        // A rate of 0 or less shows a dash. The rate in use is green, semibold and followed by a
        // tick.
        Row(Modifier.padding(end = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("$nombre ", color = Pz.text3, fontSize = 12.sp)
            Text(
                if (v > 0) "${Fmt.num(v)} Bs" else "—",
                color = if (usa) Pz.green else Pz.text2,
                fontSize = 12.sp,
                fontWeight = if (usa) FontWeight.SemiBold else FontWeight.Normal
            )
            if (usa) Text(" ✓", color = Pz.green, fontSize = 12.sp)
        }
    }

    Row(
        Modifier.clickable { Nav.actual = Pantalla.Ajustes },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // BCV or Binance is ticked when it is the chosen source. With MANUAL neither is ticked,
        // and a third entry shows Dinero.tasa, ticked.
        Una("BCV", Tasas.bcv, Tasas.fuente == Tasas.Fuente.BCV)
        Una("Binance", Tasas.binance, Tasas.fuente == Tasas.Fuente.BINANCE)
        if (Tasas.fuente == Tasas.Fuente.MANUAL)
            Una("Mi tasa", Dinero.tasa, true)
        // While the rates are being read, this text takes the place of the last-read label.
        if (Tasas.leyendo) {
            Text("actualizando…", color = Pz.text3, fontSize = 12.sp)
        } else if (Tasas.leida.isNotBlank()) {
            Text("· ${Tasas.leida}", color = Pz.text3, fontSize = 12.sp)
        }
    }
}

/** Venta del día: lo vendido más el conteo de fichas [hoy]. */
@Composable
private fun ColumnScope.TarjetaVendidoHoy(hoy: List<FichaReal>) {
    // Total of today's sales in the main currency, in green, with the number of fichas under it.
    Dato("Vendido hoy", Dinero.fmt(Rt.total(hoy), Dinero.principal), color = Pz.green)
    Text(cuenta(hoy.size, "ficha", "fichas"), color = Pz.text2, fontSize = 13.sp)
}

/** Total acumulado en una divisa; la primera va en verde. */
@Composable
private fun ColumnScope.TarjetaTotalEn(
    divisa: Divisa,
    fichas: List<FichaReal>,
    indice: Int,
) {
    // The label uses the lowercased currency name, and the amount is totalled and formatted in
    // that same currency.
    Dato(
        "Total en ${divisa.nombre.lowercase()}",
        Dinero.fmt(Rt.total(fichas, divisa), divisa),
        color = if (indice == 0) Pz.green else Pz.text,
    )
}

/** Conteo de fichas vendidas. */
@Composable
private fun ColumnScope.TarjetaFichasVendidas(fichas: List<FichaReal>) {
    Dato("Fichas vendidas", "${fichas.size}")
}

/** El plan de la cuenta: el aviso que manda la nube o, en un plan con cupo, las fichas que quedan
 *  en el mes. Nada sin cuenta o con fichas sin límite. */
@Composable
fun AvisoPlanCuenta() {
    // No account, or no state, means no notice.
    val e = Nube.cuenta?.estado ?: return
    // The remainder is clamped at 0. Example: fichasMes 100 and fichasUsadas 120 give 0, not -20.
    val quedan = (e.fichasMes - e.fichasUsadas).coerceAtLeast(0)
    // A message from the cloud takes priority. Otherwise a non-negative fichasMes shows the quota,
    // and a negative fichasMes draws nothing.
    val texto = when {
        e.avisoPlan.isNotBlank() -> e.avisoPlan
        e.fichasMes >= 0 -> "${e.nombrePlan}: este mes te quedan ${cuenta(quedan, "ficha", "fichas")} de ${e.fichasMes}."
        else -> return
    }
    // The notice is MAL whenever a quota exists and nothing is left, even when the text came from
    // avisoPlan.
    Aviso(texto, if (e.fichasMes >= 0 && quedan == 0) Tipo.MAL else Tipo.INFO, Modifier.padding(bottom = 10.dp))
}

/** Los avisos de salud del router elegido (calor, voltaje, procesador, memoria), leídos al entrar
 *  y guardados en [SaludRouter]. */
@Composable
fun AvisoSalud() {
    val c = Rt.cfg ?: return
    // Read once per router id. A failed read assigns nothing, so SaludRouter keeps its previous
    // result and id.
    LaunchedEffect(c.id) {
        runCatching { Rt.con(c) { _, api -> Monitoreo.salud(api) } }
            .onSuccess { SaludRouter.salud = it; SaludRouter.de = c.id }
    }
    // SaludRouter stores the id its result belongs to. After switching routers, the old router's
    // notices stay hidden until the new read succeeds.
    if (SaludRouter.de != c.id) return
    SaludRouter.salud?.avisos?.forEach { Aviso(it, Tipo.AVISO, Modifier.padding(bottom = 10.dp)) }
}

/** Si el router vende con planes de MikroTicket o Mikhmon, ofrece pasarlos a PinZona. */
@Composable
fun AvisoMikroticket() {
    // Collects the distinct MT or MH origins among the sale plans. If both are present, the notice
    // names both, joined by " y ".
    val otros = Rt.planesVenta.map { it.origen }.filter { it == Mikroticket.MT || it == Mikroticket.MH }.distinct()
    // Hidden when there are none, or when the current mode may not open the Mikroticket screen.
    if (otros.isEmpty() || !ModoVendedora.puede(Pantalla.Mikroticket)) return
    Aviso(
        "Este router tiene planes de ${otros.joinToString(" y ")}. Toca aquí para pasarlos a PinZona sin perder lo vendido.",
        Tipo.INFO, Modifier.padding(bottom = 10.dp).clickable { Nav.actual = Pantalla.Mikroticket },
    )
}

/** El balanceo que tiene el router elegido: sus líneas y si falta confirmarlo. Al tocarlo abre Balanceo. */
@Composable
fun BalanceoInicio() {
    val id = Rt.cfg?.id ?: return
    // The state is remembered per router id, so switching routers starts again from null and shows
    // nothing until the new read ends.
    var e by remember(id) { mutableStateOf<Balanceo.Estado?>(null) }
    // The read runs on the IO dispatcher. Any exception becomes null, which hides the notice.
    LaunchedEffect(id) { e = runCatching { withContext(Dispatchers.IO) { cargarEstadoBalanceo() } }.getOrNull() }
    val b = e?.takeIf { it.lineas.isNotEmpty() } ?: return
    val lineas = b.lineas.joinToString(" · ") {
        // arriba is a nullable Boolean, and true, false and null each get their own wording.
        it.nombre + when (it.arriba) { true -> " con internet"; false -> " caída"; null -> " sin dato" }
    }
    // AVISO when confirmation is pending or any line is down, otherwise OK. Tapping the notice
    // opens the Balanceo screen.
    Aviso(
        "Balanceo: $lineas." + if (b.porConfirmar) " Sin confirmar: confírmalo en Balanceo o el router vuelve solo a como estaba." else "",
        if (b.porConfirmar || b.lineas.any { it.arriba == false }) Tipo.AVISO else Tipo.OK,
        Modifier.padding(bottom = 10.dp).clickable { Nav.actual = Pantalla.Balanceo },
    )
}

/** El router elegido: modelo, procesador, memoria y cuánto lleva prendido. Mientras se ve corre
 *  [Rt.enVivo] (conectados, bajada y subida). */
@Composable
fun RouterEnVivo() {
    val c = Rt.cfg ?: return
    // Rt.enVivo runs on IO inside this effect. The effect's coroutine is cancelled when the card
    // leaves the composition and restarted when the router id changes.
    LaunchedEffect(c.id) { withContext(Dispatchers.IO) { Rt.enVivo() } }
    // Nothing is drawn until Rt.info is available.
    val i = Rt.info ?: return
    Tarjeta(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            listOf(
                "Router" to nombreComercial(i.modelo), "RouterOS" to i.version, "Procesador" to "${i.cpu} %",
                "Memoria libre" to "${i.memLibreMb} de ${i.memTotalMb} MB", "Prendido hace" to i.encendido,
            ).forEach { (t, v) -> Column(Modifier.weight(1f)) { Dato(t, v) } }
        }
    }
}

/** Punto verde que late: lo de su fila es en vivo. */
@Composable
fun PuntoVivo() {
    // Alpha moves from 0.3 to 1 over 900 ms and back again, repeating forever.
    val a by rememberInfiniteTransition().animateFloat(0.3f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse))
    Box(Modifier.size(8.dp).clip(CircleShape).background(Pz.green.copy(alpha = a)))
}

/** Crear fichas del plan [p] en el router elegido: cuántas; hechas, sus códigos y la opción de
 *  imprimirlas. */
@Composable
fun DialogoCrearFichas(p: PlanRouter, cerrar: () -> Unit) {
    val scope = rememberCoroutineScope()
    var cuantas by remember { mutableStateOf("1") }
    var hechas by remember { mutableStateOf<List<String>>(emptyList()) }
    var msj by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    var ocupado by remember { mutableStateOf(false) }
    // Una cosa a la vez; su resultado, o el error del router, queda en el diálogo.
    fun hacer(f: suspend () -> String) {
        ocupado = true
        scope.launch {
            // CancellationException is rethrown so that cancellation of the scope is not reported
            // as an error. Any other exception becomes a MAL message taken from Rt.mensaje, then
            // from the exception text, then from a fixed text.
            msj = try { f() to Tipo.OK } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Rt.mensaje(e).ifBlank { e.message ?: "No se pudo." } to Tipo.MAL
            }
            // Cleared after either success or a handled error.
            ocupado = false
        }
    }
    // n is null for an empty field or a digit string too large for Int. Either case, like 0,
    // disables Crear.
    val n = cuantas.toIntOrNull()
    // While busy, taps outside the dialog and the back action are ignored.
    AlertDialog(
        onDismissRequest = { if (!ocupado) cerrar() },
        title = { Text("Fichas de ${p.nombre}") },
        text = {
            Column {
                // Blank parts are dropped before joining, so a plan without a speed shows only its
                // amount and duration.
                Text(listOf(Dinero.texto(p.montos), durTexto(p.segundos), p.velocidad).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                // Non-digit characters are stripped as the user types, so n can never be negative.
                Campo("Cuántas", cuantas, numero = true) { cuantas = it.filter(Char::isDigit) }
                msj?.let { (t, tipo) -> Aviso(t, tipo, Modifier.padding(top = 8.dp)) }
                if (hechas.isNotEmpty()) Text(hechas.joinToString("   "), color = Pz.text, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 8.dp))
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Print appears only after a batch has been created. It pairs each code with this
                // plan.
                if (hechas.isNotEmpty()) TextoBoton("Imprimir", !ocupado) { hacer { Salida.imprimir(hechas.map { it to p }) } }
                Boton("Crear", enabled = !ocupado && n != null && n > 0) {
                    hacer {
                        // hechas is replaced by the codes of the latest batch, so a second Crear
                        // drops the earlier codes from view and from Imprimir.
                        hechas = Rt.crearFichas(p, n ?: 0)
                        "Listo: ${cuenta(hechas.size, "ficha nueva", "fichas nuevas")} de ${p.nombre}."
                    }
                }
            }
        },
        dismissButton = { TextoBoton("Cerrar", !ocupado, Pz.text2) { cerrar() } },
        containerColor = Pz.fondo,
    )
}
