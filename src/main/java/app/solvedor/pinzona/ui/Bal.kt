package app.solvedor.pinzona.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.solvedor.pinzona.data.Balanceo
import app.solvedor.pinzona.mikrotik.RouterOsApi

// Estado del modo Balanceador.
object Bal {
    // Conexión.
    var ip by mutableStateOf("")
    var usuario by mutableStateOf("admin")
    var clave by mutableStateOf("")
    var ocupado by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var mensaje by mutableStateOf("")

    // Documentación leída del equipo.
    var modelo by mutableStateOf("")
    var version by mutableStateOf("")
    var puertos by mutableStateOf<List<Pair<String, Boolean>>>(emptyList()) // nombre, tiene enlace
    var estado by mutableStateOf<Balanceo.Estado?>(null)
    // Ya se leyó el equipo de esta IP.
    var leido by mutableStateOf(false)

    // Diseño.
    var uso by mutableStateOf(Balanceo.Uso.SOLO_BALANCEO)
    var cuantas by mutableIntStateOf(2)
    val lineas = mutableStateListOf<Balanceo.Linea>()
    var bypass by mutableStateOf(true)
    // Clientes que normalmente usan la red.
    var clientes by mutableStateOf("30")
    var modo by mutableStateOf(Balanceo.Modo.RESPALDO)
    var salida by mutableStateOf<String?>(null)
    var salidaDhcp by mutableStateOf(true)

    // Ejecución.
    val pasos = mutableStateListOf<Pair<String, Boolean>>()
    var medidas by mutableStateOf<List<Balanceo.Medida>>(emptyList())
    var listo by mutableStateOf(false)

    /**
     * Each call opens a new connection, with a timeout in milliseconds.
     */
    fun api(tiempo: Int = 30_000): RouterOsApi {
        val t = ip.trim()
        val host: String
        val puerto: Int
        if (':' in t) {
            host = t.substringBefore(':')
            puerto = t.substringAfter(':').toIntOrNull() ?: 8728
        } else {
            host = t
            puerto = 8728
        }
        return RouterOsApi.conectar(host, usuario.trim(), clave, puerto, tiempo)
    }

    // Acceso remoto, según la IP por la que se entra al equipo.
    val remoto: Boolean get() = ip.startsWith("10.88.") || ip.startsWith("203.0.113.210")

    /** Ajusta la lista de líneas a `cuantas` y elige una salida libre. */
    fun ajustarLineas() {
        // Adds lines until there are `cuantas` of them. Line 1 is Starlink and the rest are fibre;
        // each takes the first free ether port that is not the output port.
        while (lineas.size < cuantas) {
            val n = lineas.size + 1
            val libre = puertos.map { it.first }
                .filter { it.startsWith("ether") && lineas.none { l -> l.puerto == it } && it != salida }
            lineas.add(
                Balanceo.Linea(
                    numero = n,
                    nombre = if (n == 1) "Starlink" else "Internet $n",
                    tipo = if (n == 1) Balanceo.Tipo.STARLINK else Balanceo.Tipo.FIBRA,
                    puerto = libre.firstOrNull() ?: "",
                ),
            )
        }
        // Surplus lines are dropped from the end, so lower-numbered lines keep their ports.
        while (lineas.size > cuantas) lineas.removeAt(lineas.lastIndex)
        // Si no hay salida o coincide con el puerto de una línea, se toma el último ether libre.
        if (salida == null || lineas.any { it.puerto == salida }) {
            // Can still be null when every ether port is taken by a line.
            salida = puertos.map { it.first }
                .lastOrNull { it.startsWith("ether") && lineas.none { l -> l.puerto == it } }
        }
    }

    fun plan(): Balanceo.Plan = Balanceo.Plan(
        lineas = lineas.toList(),
        modo = modo,
        uso = uso,
        // El uso con fichas va sin salida.
        salida = if (uso == Balanceo.Uso.CON_FICHAS) null else salida,
        salidaDhcp = salidaDhcp,
        revisores = if (remoto) 3 else 2,
    )
}
