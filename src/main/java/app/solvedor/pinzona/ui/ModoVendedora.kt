package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.FichaReal
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.PermisosVendedor

/** Modo vendedora: activo cuando la cuenta trae un vendedor; limita pantallas y fichas
 *  según sus permisos. Sin vendedor todo igual que siempre. */
object ModoVendedora {
    /**
     * Every property reads Nube.cuenta afresh on each access, so a change of account takes effect
     * without resetting this object.
     */
    val activo: Boolean get() = Nube.cuenta?.vendedor != null
    /**
     * Empty when there is no seller, but filtrar only compares names when activo is true.
     */
    val nombre: String get() = Nube.cuenta?.vendedor?.nombre ?: ""
    /**
     * With no seller, the default PermisosVendedor is returned; puede() returns early in that
     * case, so these defaults never limit anything there.
     */
    val permisos: PermisosVendedor
        get() = Nube.cuenta?.vendedor?.permisos ?: PermisosVendedor()
    /** Vendedora sin permiso de admin. */
    val limitado: Boolean get() = activo && !permisos.admin
    // A DÓNDE PUEDE. Admin y cuentas sin vendedor entran a todo;
    // la vendedora: Inicio, Fichas, En vivo y Ajustes siempre, el resto según sus permisos.
    fun puede(p: Pantalla): Boolean {
        // Admin and non-seller accounts see every screen, including those kept out of the menu.
        if (!activo || permisos.admin) return true
        return p in setOf(Pantalla.Inicio, Pantalla.Fichas, Pantalla.EnVivo, Pantalla.Ajustes)
            || (p == Pantalla.Ventas && (permisos.puede("ventas") || permisos.puede("ventas_todas")))
            || (p == Pantalla.Planes && permisos.puede("planes"))
            || (p == Pantalla.Herramientas && permisos.puede("router"))
            || (p in setOf(Pantalla.Panel, Pantalla.Routers,
                Pantalla.Configurar, Pantalla.Portal, Pantalla.Winbox) // SOLO con "agregar"
                && permisos.puede("agregar"))
    }
    /** Vendedora SIN "ventas_todas": de la lista ver SOLO las fichas cuyo `vendedor`
     *  es su nombre. Sin modo o con "ventas_todas" = tal cual. */
    fun filtrar(l: List<FichaReal>): List<FichaReal> =
        if (!activo || permisos.puede("ventas_todas"))
            /**
             * Exact, case-sensitive name match; fichas with a different spelling of the seller's
             * name are hidden from her.
             */
            l else l.filter { it.vendedor == nombre }
}
