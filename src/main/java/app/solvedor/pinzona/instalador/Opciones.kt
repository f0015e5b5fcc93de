package app.solvedor.pinzona.instalador

import app.solvedor.pinzona.mikrotik.ZonaHoraria

/** Todo lo que el dueño debe decidir para que Pinzona se instale. */
data class Opciones(
    val modo: Modo = Modo.FICHAS,

    // ── Internet ──
    val puertoInternet: String = "ether1",
    val internet: TipoInternet = TipoInternet.DHCP,
    val pppoeUsuario: String = "",
    val pppoeClave: String = "",
    val ipFija: String = "",
    val mascara: Int = 24,
    val puertaEnlace: String = "",
    val radios: List<OpcionRadio> = emptyList(),

    // ── Lo que ve el cliente ──
    val wifiConClave: Boolean = false,   // false → Wi-Fi abierto
    val wifiClave: String = "",
    val negocio: String = "",
    val whatsapp: String = "",
    val dnsName: String = "login.wifi",
    val redClientes: Int = 37,           // tercer octeto: 192.168.37.x

    // ── Acceso gratis ──
    val pruebaGratis: Boolean = true,

    // ── Puerto libre ──
    val puertoLibre: String? = null,
    val redLibre: Int = 20,
    val limiteLibre: Boolean = true,
    val libreBajada: Int = 10,
    val libreSubida: Int = 5,
    val macsLibres: List<String> = emptyList(),

    // ── Router ──
    val identidad: String = "",
    val claveAdmin: String = "",
    val clavePinzona: String = "",
    val claveTecnico: String = "",
    val zonaHoraria: String = ZonaHoraria.sugerida(),
    val dns: String = "8.8.8.8,8.8.4.4",

    // ── Blindaje ──
    val blindaje: Boolean = true,
) {
    /** IP del router en la red de clientes; `-Dpz.redLocal` la pone en esta máquina (router de prueba). */
    val ipRouter: String get() = System.getProperty("pz.redLocal") ?: "192.168.$redClientes.1"

    /** IP del router en la red del puerto libre (sin máscara). */
    val ipLibre: String get() = "192.168.$redLibre.1"

    /**
     * True only when the mode is CASA; the default mode FICHAS, and any other mode, gives false.
     * Being a getter over modo, it follows every copy() that changes the mode and cannot drift out
     * of step with it.
     */
    val casa: Boolean get() = modo == Modo.CASA

    /** Lista de DNS limpia: acepta coma, punto y coma o espacio como separador
     *  y descarta las entradas vacías. */
    val dnsLista: List<String>
        get() = dns.split(',', ';', ' ')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** Todas las entradas son IP válidas y hay como máximo cuatro. */
    val dnsValido: Boolean
        get() = dnsLista.all { ipValida(it) } && dnsLista.size <= 4
}
