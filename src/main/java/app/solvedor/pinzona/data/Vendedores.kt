package app.solvedor.pinzona.data

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Los vendedores del negocio. La lista se guarda en las preferencias, y el
 * vendedor elegido se guarda aparte en cada teléfono.
 */
object Vendedores {
    const val DUENO = "Dueño"
    private lateinit var prefs: SharedPreferences

    var lista by mutableStateOf<List<String>>(listOf(DUENO))
        private set

    /** Si la cuenta de la nube trae vendedor, ese queda elegido. Si no, el
     *  vendedor elegido solo se respeta si sigue en la lista. */
    fun init(p: SharedPreferences) {
        prefs = p
        // The owner always comes first and is dropped from the stored text. Blank lines, including
        // the single empty piece from an empty preference, are filtered out. distinct() collapses
        // repeated names.
        lista = (listOf(DUENO) + (p.getString("vendedores", "") ?: "").split('\n')
            .filter { it.isNotBlank() && it != DUENO }).distinct()
        // Local seller mode is only restored when an owner PIN exists, since leaving the mode
        // requires that PIN.
        modoLocal = p.getBoolean("modoVendedor", false) && hayPin
        // The return skips the list check, so a seller from the cloud account stays chosen even if
        // it is not in the local list.
        porCuenta?.let { elegir(it.nombre); return }
        if (Rt.vendedor !in lista) elegir(DUENO)
    }

    private fun guardar() = prefs.edit()
        .putString("vendedores", lista.filter { it != DUENO }.joinToString("\n")).apply()

    fun agregar(nombre: String): String? {
        // '\n' is the list separator in the preference, so it must be removed. '|' is stripped as
        // well. The name is trimmed before being cut to 20 characters.
        val n = nombre.trim().replace("|", "").replace("\n", "").take(20)
        if (n.isEmpty()) return "Escribe el nombre."
        // Duplicates are matched ignoring case, so "ana" is rejected when "Ana" exists.
        if (lista.any { it.equals(n, ignoreCase = true) }) return "Ya está en la lista."
        // El tope del plan: no aplica en lanzamiento ni cuando el máximo es
        // negativo (sin límite). El dueño no cuenta.
        val e = Nube.cuenta?.estado
        val max = e?.maxVendedores ?: -1
        // Without an account or its estado, no limit applies.
        if (e != null && !e.lanzamiento && max >= 0 &&
            lista.count { it != DUENO } >= max
        ) {
            return if (max == 0) "Los vendedores son del plan Pro. Pásate a Pro para agregar vendedores."
            else "Tu plan permite $max vendedores. Pásate a Negocio para tener sin límite."
        }
        lista = lista + n
        guardar(); return null
    }

    fun quitar(nombre: String) {
        if (nombre == DUENO) return
        lista = lista - nombre; guardar()
        // Removing the chosen seller falls back to the owner so the choice never points outside
        // the list.
        if (Rt.vendedor == nombre) elegir(DUENO)
    }

    fun elegir(nombre: String) {
        Rt.vendedor = nombre
        prefs.edit().putString("vendedor", nombre).apply()
    }

    // ── el PIN del dueño ──
    val hayPin: Boolean get() = (prefs.getString("pinDueno", "") ?: "").isNotEmpty()

    fun ponerPin(pin: String) = prefs.edit().putString("pinDueno", Caja.cifrar(pin)).apply()

    /**
     * Any failure, such as a missing or undecryptable stored PIN, counts as a wrong PIN.
     */
    fun pinCorrecto(pin: String): Boolean = runCatching {
        Caja.descifrar(prefs.getString("pinDueno", "")!!) == pin
    }.getOrDefault(false)

    // ── modo vendedor ──
    //
    // Para quitar el modo vendedor hay que saber el PIN del dueño.
    //
    // Si este teléfono tiene cuenta en la nube con vendedor, ese vendedor
    // manda: init() lo deja elegido y el modo queda encendido aunque nadie
    // haya tocado el interruptor local.

    private var modoLocal by mutableStateOf(false)

    val porCuenta: VendedorNube? get() = app.solvedor.pinzona.data.Nube.cuenta?.vendedor

    /**
     * Turning off modoLocal does not end seller mode while the account has a seller.
     */
    val modoVendedor: Boolean get() = porCuenta != null || modoLocal

    fun entrarModo(quien: String) {
        elegir(quien); modoLocal = true
        prefs.edit().putBoolean("modoVendedor", true).apply()
    }

    fun salirModo(pin: String): Boolean {
        if (!pinCorrecto(pin)) return false
        modoLocal = false
        prefs.edit().putBoolean("modoVendedor", false).apply()
        elegir(DUENO); return true
    }

    /** Traduce el nombre del dueño; el resto pasa tal cual. */
    fun mostrar(n: String): String = if (n == DUENO) tr(DUENO) else n

    /**
     * Qué puede ver este vendedor, según los permisos de su cuenta en la nube.
     *
     * Sin vendedor de cuenta o sin permisos, puede todo.
     */
    fun puede(modulo: String): Boolean = porCuenta?.permisos?.puede(modulo) ?: true
}
