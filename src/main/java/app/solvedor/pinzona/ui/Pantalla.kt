/*
 * Lists the app's screens with a title, an icon, a menu group and whether the screen appears in
 * the menu. Nav.actual holds one of these values, and ModoVendedora.puede decides which ones a
 * seller account without admin may open. enMenu defaults to true, so the screens that stay out of
 * the menu are only those that pass false.
 */
package app.solvedor.pinzona.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Web
import androidx.compose.ui.graphics.vector.ImageVector

enum class Pantalla(val titulo: String, val icono: ImageVector, val grupo: String, val enMenu: Boolean = true) {
    /**
     * Inicio is the starting value of Nav.actual and one of the four screens that a limited seller
     * can always open.
     */
    Inicio("Inicio", Icons.Filled.Home, "General"),
    /**
     * Panel, Routers, Configurar, Portal and Winbox open for a seller without admin only with the
     * "agregar" permission.
     */
    Panel("Todos mis routers", Icons.Filled.Dashboard, "General"),
    Routers("Routers", Icons.Filled.Router, "General"),
    Fichas("Fichas", Icons.Filled.ConfirmationNumber, "Hotspot"),
    /**
     * Planes needs the "planes" permission when a seller is limited.
     */
    Planes("Planes", Icons.Filled.Sell, "Hotspot"),
    /**
     * Ventas opens for a seller with either "ventas" or "ventas_todas".
     */
    Ventas("Ventas", Icons.Filled.BarChart, "Hotspot"),
    EnVivo("En vivo", Icons.Filled.MonitorHeart, "Hotspot"),
    /**
     * Clientes, Filtro and every WISP screen are not in the seller's list, so a seller without
     * admin can never open them.
     */
    Clientes("Clientes", Icons.Filled.Groups, "Hotspot"),
    Portal("Diseñador del portal", Icons.Filled.Web, "Hotspot"),
    Filtro("Filtro de páginas", Icons.Filled.FilterAlt, "Hotspot"),
    Fibra("Fibra (PPPoE)", Icons.Filled.Cable, "WISP"),
    Velocidad("Límite de velocidad", Icons.Filled.Speed, "WISP"),
    Balanceo("Balanceo de internet", Icons.Filled.CallSplit, "WISP"),
    Alertas("Avisos del router", Icons.Filled.NotificationsActive, "WISP"),
    /**
     * Caja is the one Técnico screen shown in the menu; the other Técnico entries pass false.
     */
    Caja("Herramientas del técnico", Icons.Filled.Apps, "Técnico"),
    Ayuda("Ayuda remota", Icons.Filled.SupportAgent, "Cuenta"),
    Ajustes("Ajustes", Icons.Filled.Settings, "Cuenta"),
    // no salen en el menú
    Doctor("Doctor PinZona", Icons.Filled.HealthAndSafety, "Técnico", false),
    Configurar("Configurar router", Icons.Filled.Build, "Técnico", false),
    Salud("Salud del router", Icons.Filled.Thermostat, "Técnico", false),
    Blindaje("Blindaje", Icons.Filled.Shield, "Técnico", false),
    Respaldos("Respaldos", Icons.Filled.Backup, "Técnico", false),
    /**
     * Herramientas is kept out of the menu, yet a seller with the "router" permission may still
     * open it.
     */
    Herramientas("Herramientas del router", Icons.Filled.Handyman, "Técnico", false),
    Winbox("Winbox", Icons.Filled.Terminal, "Técnico", false),
    Libreta("Libreta", Icons.Filled.MenuBook, "Técnico", false),
    Mikroticket("Pasarme a PinZona", Icons.Filled.SwapHoriz, "Técnico", false),
}
