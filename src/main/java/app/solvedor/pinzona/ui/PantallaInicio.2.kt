package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Rt
import java.time.LocalDate

@Composable
fun PantallaInicio() {
    // Plan tocado para el diálogo de crear fichas (null = cerrado).
    val crear = remember { mutableStateOf<PlanRouter?>(null) }

    Pagina {
        // Nombre a mostrar: en modo vendedora el suyo, si no el de la cuenta.
        val nombre = if (ModoVendedora.activo) ModoVendedora.nombre else Nube.cuenta?.nombre
        // Only the first word of the name is used. A name with no space is used whole, and a null
        // or blank name gives the plain greeting.
        val primer = nombre?.substringBefore(' ')
        val hola = if (!primer.isNullOrBlank()) "¡Hola, $primer!" else "¡Hola!"
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Dibujo del modelo del router configurado.
            Rt.cfg?.let { c ->
                RouterDibujo(c.modelo, 72.dp)
                Spacer(Modifier.width(14.dp))
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Titulo(
                    hola,
                    Rt.cfg?.let { c ->
                        val info = Rt.info
                        // Model and RouterOS version are shown only once Rt.info has loaded; until
                        // then the subtitle falls back to the configured host.
                        val detalle =
                            if (info != null) "${nombreComercial(c.modelo)} · RouterOS ${c.version}"
                            else c.host
                        "${c.nombre} · $detalle"
                    },
                ) {}
            }
        }

        // Tasas guardadas y botón de la calculadora.
        Row(Modifier.padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { TasasChiquitas() }
            BotonCalculadora()
        }

        AvisoLicencia()

        AvisoPlanCuenta()

        if (!ModoVendedora.limitado) {
            Box(Modifier.padding(bottom = 10.dp), contentAlignment = Alignment.TopStart) {
                ChipMaster()
            }
        }

        // Sin router configurado no se muestra el resto de la pantalla.
        if (NecesitaRouter()) return@Pagina

        ErrorRouter()

        AvisoHotspotApagado()

        AvisoSalud()

        AvisoRouterOs()

        AvisoMikroticket()

        // Ventas desde hoy, filtradas según el modo vendedora.
        val hoy = ModoVendedora.filtrar(Rt.ventasDesde(LocalDate.now()))

        // Limited vendedora mode hides the balance, like the master chip above.
        if (!ModoVendedora.limitado) BalanceoInicio()

        RouterEnVivo()

        Spacer(Modifier.height(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Tarjeta(Modifier.weight(1f)) { ContenidoVentas(hoy) }
            Tarjeta(Modifier.weight(1f)) {}
            Tarjeta(Modifier.weight(1f)) {}
        }

        Seccion("Crear fichas rápido")
        // The empty card appears only when there are no plans and loading has finished. While
        // loading with no plans, chunked gives no rows, so nothing is drawn.
        if (Rt.planesVenta.isEmpty() && !Rt.cargando) {
            Tarjeta(Modifier.fillMaxWidth()) {}
        } else {
            // 4 fichas por fila; los huecos de la última fila se rellenan con espacios.
            val filas = Rt.planesVenta.chunked(4)
            // For example, 6 plans give one row of 4 and one row of 2.
            filas.forEach { fila ->
                Row(
                    Modifier.padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    fila.forEach { p ->
                        Tarjeta(Modifier.weight(1f).height(150.dp)) {
                            ContenidoFicha(p, crear)
                        }
                    }
                    // Fill the short last row with weighted spacers so its cards keep the same
                    // width as a full row. A row of 2 gets 2 spacers.
                    repeat(4 - fila.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        // Se vuelve a cargar al cambiar de router.
        val routerSel = Rt.cfg?.id
        // Keyed on the router id, so it runs again whenever the selected router changes.
        LaunchedEffect(routerSel) { CargarRouter() }

        // Se actualiza al cambiar de router o de cantidad de conectados.
        LaunchedEffect(routerSel, Rt.activos.size) { ActualizarActivos() }
        Row(
            Modifier.padding(top = 22.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pulsing dot and the label mark the counts and traffic on this row as live
            // values.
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
            // remember keeps the message across recompositions; null means no message is shown.
            mutableStateOf<Pair<String, Tipo>?>(null)
        }
        avisoEstado.value?.let { (t, tipo) ->
            Aviso(t, tipo, Modifier.padding(bottom = 8.dp))
        }
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) { ContenidoAviso(avisoEstado) }

        if (!ModoVendedora.limitado) {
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
    Column(Modifier.padding(18.dp)) {
        Text(
            "Ventas de hoy", color = Pz.text2, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(8.dp))
        // cuenta picks the singular or plural word from the count.
        Text(
            if (hoy.isEmpty()) "Aún no hay ventas hoy" else cuenta(hoy.size, "venta", "ventas"),
            color = Pz.text, fontSize = 16.sp,
        )
    }
}

/** Tarjeta de una ficha rápida; al tocar abre el diálogo de crear fichas de ese plan. */
@Composable
private fun ContenidoFicha(p: PlanRouter, crear: MutableState<PlanRouter?>) {
    // clickable comes before padding, so the whole card, padding included, opens the dialog.
    Column(
        Modifier
            .fillMaxSize()
            .clickable { crear.value = p }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // En vendedora el precio es en USD solo si así lo crearon; si no, en Bs.S.
        val precio = if (ModoVendedora.limitado && p.precioUsd > 0) {
            "${p.nombre} $${dinero(p.precioUsd)}"
        } else {
            "${p.nombre} ${bs(p.precio)} Bs"
        }
        // weight(1f) takes the free height, which keeps the time line at the bottom of the fixed
        // 150 dp card. Long names are cut after 3 lines.
        Text(
            precio,
            Modifier.fillMaxWidth().weight(1f),
            color = Pz.text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        // Plans without a time get no second line.
        if (p.tiempo.isNotEmpty()) {
            Text(
                p.tiempo, color = Pz.green, fontSize = 12.sp,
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
        // Each connected device takes one unwrapped line built from its toString.
        Rt.activos.forEach { activo ->
            Text(
                activo.toString(), color = Pz.text2, fontSize = 12.sp,
                fontFamily = FontFamily.Monospace, maxLines = 1, softWrap = false,
            )
        }
    }
}
