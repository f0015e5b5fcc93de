package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Actualizacion
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.sinCuentaDebug

/** La ventana entera: el menú de la izquierda, por grupos, y la pantalla de `Nav.actual`.
 *  No usa nada de la ventana, así también se dibuja en el modo capturas. */
@Composable
fun App() {
    // Light or dark scheme follows Tema.oscuro on each recomposition.
    MaterialTheme(colorScheme = if (Tema.oscuro) darkColorScheme() else lightColorScheme()) {
        // Una vendedora sin permiso para la pantalla actual vuelve a Inicio.
        if (!ModoVendedora.puede(Nav.actual)) Nav.actual = Pantalla.Inicio
        // Lee el router elegido al arrancar y cada vez que se elige otro o cambian sus datos de entrada.
        LaunchedEffect(Rt.cfg) { Rt.refrescar() }
        // Cada lectura anota qué equipo (MAC) usa cada ficha: así salen los clientes frecuentes.
        LaunchedEffect(Rt.fichas) { AnotarFrecuentes(Rt.fichas.filter { it.cliente.isNotBlank() }.map { it.codigo to it.cliente })() }
        // Sin sesión en la nube la app es la entrada (sinCuentaDebug la salta).
        if (!Nube.conSesion && !sinCuentaDebug) Entrada() else Row(Modifier.fillMaxSize().background(Pz.Fondo)) {
            // The menu only exists with a session; Entrada is shown on its own.
            Menu()
            // El aviso de versión nueva va arriba de cada pantalla; si es obligatoria, queda él solo.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // The notice only appears when there is a newer version.
                if (Actualizacion.hayNueva) AvisoVersion()
                // A mandatory update hides the screen, leaving the notice alone.
                if (!Actualizacion.obligatoria) Contenido(Nav.actual)
            }
            // The support dialog is only reachable from the signed-in layout.
            DialogoSoporte()
        }
    }
}

/** Menú: las pantallas con `enMenu`, agrupadas por `grupo` en el orden del enum. */
@Composable
private fun Menu() {
    // Background comes before scroll and padding so it fills the whole 240 dp column. Padding
    // comes after scroll, so it scrolls with the items.
    Column(Modifier.width(240.dp).fillMaxHeight().background(Pz.Menu).verticalScroll(rememberScrollState()).padding(8.dp)) {
        Text("PinZona", color = Pz.Marca, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 10.dp, top = 6.dp, bottom = 6.dp))
        // groupBy keeps the order in which each group first appears in the enum. Screens the
        // seller may not open are hidden, and a group left empty vanishes.
        Pantalla.entries.filter { it.enMenu && ModoVendedora.puede(it) }.groupBy { it.grupo }.forEach { (grupo, lista) ->
            Text(grupo, color = Pz.Text3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 10.dp, top = 12.dp, bottom = 4.dp))
            lista.forEach { p ->
                val elegida = Nav.actual == p
                // Clip before background rounds the highlight. Clickable before padding makes the
                // padded area clickable too.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                        .background(if (elegida) Pz.Hover else Color.Transparent)
                        .clickable { Nav.actual = p }.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(p.icono, null, tint = if (elegida) Pz.Green else Pz.Text2, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(p.titulo, color = if (elegida) Pz.Text else Pz.Text2, fontSize = 13.sp,
                        fontWeight = if (elegida) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
    }
}

/** La pantalla elegida. Cada pantalla entra aquí cuando su parte compila; las demás muestran su título. */
@Composable
private fun Contenido(p: Pantalla) {
    // Any Pantalla not listed falls to the else branch and shows only its title, so a new screen
    // needs its own branch here.
    when (p) {
        Pantalla.Configurar -> PantallaConfigurar()
        Pantalla.Inicio -> PantallaInicio()
        Pantalla.Ventas -> PantallaVentas()
        Pantalla.Portal -> PantallaPortal()
        Pantalla.Winbox -> PantallaWinbox()
        Pantalla.Balanceo -> PantallaBalanceo()
        Pantalla.Caja -> PantallaCaja()
        Pantalla.Routers -> PantallaRouters()
        Pantalla.Panel -> PantallaPanel()
        Pantalla.Fichas -> PantallaFichas()
        Pantalla.Doctor -> PantallaDiagnostico()
        Pantalla.Planes -> PantallaPlanes()
        Pantalla.Clientes -> PantallaClientes()
        Pantalla.Respaldos -> PantallaRespaldos()
        Pantalla.Alertas -> PantallaAlertas()
        Pantalla.EnVivo -> PantallaEnVivo()
        Pantalla.Mikroticket -> PantallaMikroticket()
        Pantalla.Herramientas -> PantallaHerramientas()
        Pantalla.Blindaje -> PantallaBlindaje()
        Pantalla.Velocidad -> PantallaVelocidad()
        Pantalla.Fibra -> PantallaFibra()
        Pantalla.Ajustes -> PantallaAjustes()
        Pantalla.Ayuda -> PantallaAyuda()
        Pantalla.Salud -> PantallaSalud()
        Pantalla.Filtro -> PantallaFiltro()
        Pantalla.Libreta -> PantallaLibreta()
        else -> Text(p.titulo, color = Pz.Text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(24.dp))
    }
}
