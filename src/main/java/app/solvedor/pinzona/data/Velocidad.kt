package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import kotlin.math.floor

/**
 * Velocidad por equipo y por grupo con colas simples de MikroTik.
 *
 *   1. Cada equipo limitado lleva su cola pz-vel-<MAC> (subida/bajada; "0" =
 *      libre en ese sentido).
 *   2. Las IPs con cola van a la lista pz-velocidad; dos reglas antes del
 *      fasttrack aceptan ese tráfico para que las colas se apliquen.
 *   3. Los grupos son colas padre pz-grupo-<n> con el tope compartido por
 *      todos sus equipos.
 *
 * Convive con Equipos: también se leen las colas pz-libre-<MAC>.
 */
object Velocidad {

    const val TAG = "PinZona: velocidad"
    const val TAG_GRUPO = "PinZona: grupo"
    const val LISTA = "pz-velocidad"
    private const val PRE = "pz-vel-"
    private const val PRE_GRUPO = "pz-grupo-"
    private const val TAG_FT = "PinZona: velocidad sin fasttrack"

    fun nombreCola(mac: String) =
        PRE + mac.uppercase().replace(":", "")

    /** "8M"/"512k"/"1.5M" → Mb por segundo (decimal, como lo lee MikroTik). */
    fun mb(s: String?): Double {
        val t = (s ?: "").trim().lowercase()
        if (t.isEmpty() || t == "0") return 0.0
        // Only the suffix letters are trimmed, so "1.5m" becomes 1.5 and "512k" becomes 0.512;
        // text that is not a number reads as 0.
        val n = t.trimEnd('k', 'm', 'g').toDoubleOrNull() ?: return 0.0
        return when {
            t.endsWith("g") -> n * 1000
            t.endsWith("m") -> n
            t.endsWith("k") -> n / 1000
            else -> n / 1_000_000
        }
    }

    fun texto(m: Double): String = when {
        m <= 0.0 -> "0"
        // Whole values are written in M; fractions are rounded to k: 0.5 gives "500k" and 1.25
        // gives "1250k".
        m == floor(m) -> "${m.toLong()}M"
        else -> "${Math.round(m * 1000)}k"
    }

    /** max-limit es "subida/bajada"; rate/bytes igual. */
    private fun par(s: String?): Pair<String, String> {
        val partes = (s ?: "").split('/')
        return (partes.getOrElse(0) { "" }) to (partes.getOrElse(1) { "" })
    }

    private fun String.num(): Long = toLongOrNull() ?: 0L

    data class Equipo(
        val mac: String,
        val ip: String,
        val nombre: String,
        val ficha: String = "",
        val libre: Boolean = false,
        val bajada: Double = 0.0,
        val subida: Double = 0.0,
        val grupo: String? = null,
        /** Bits por segundo ahora. 0 si no hay cola. */
        val rateBajada: Long = 0,
        val rateSubida: Long = 0,
        /** Bytes acumulados. 0 si no se conocen. */
        val bytesBajada: Long = 0,
        val bytesSubida: Long = 0,
        /** Nombre de la cola, si existe. */
        val cola: String? = null,
        val medido: Boolean = false,
    ) {
        val conTope get() = bajada > 0.0 || subida > 0.0
        val titulo get() = nombre.ifBlank { ficha.ifBlank { mac } }
    }

    data class Grupo(
        val cola: String,
        val nombre: String,
        val bajada: Double,
        val subida: Double,
        val macs: List<String>,
        val rateBajada: Long = 0,
        val rateSubida: Long = 0,
        val bytesBajada: Long = 0,
        val bytesSubida: Long = 0,
        /** La cola del grupo está prendida en el router. */
        val activo: Boolean = true,
    ) {
        val miembros get() = macs.size
    }

    data class Estado(val equipos: List<Equipo>, val grupos: List<Grupo>)

    private fun macDeCola(q: Map<String, String>): String? {
        val n = q["name"] ?: ""
        val crudo = when {
            n.startsWith(PRE) -> n.removePrefix(PRE)
            n.startsWith("pz-libre-") -> n.removePrefix("pz-libre-")
            else -> return null
        }
        /**
         * Only a MAC of exactly 12 characters after the prefix is accepted; "AABBCCDDEEFF" gives
         * "AA:BB:CC:DD:EE:FF".
         */
        if (crudo.length != 12) return null
        return crudo.chunked(2).joinToString(":").uppercase()
    }

    private fun nombreGrupo(q: Map<String, String>): String {
        val c = q["comment"] ?: ""
        // If the comment lacks the marker, the name after pz-grupo- is used: pz-grupo-3 gives "3".
        val visto = c.substringAfter("PinZona: grupo · ", "")
        return visto.ifBlank { (q["name"] ?: "").removePrefix(PRE_GRUPO) }
    }

    /** Hay una lectura del router en curso. */
    @Volatile var leyendo = false
        private set

    fun leer(api: RouterOsApi): Estado = try {
        leyendo = true
        lectura(api)
    } finally { leyendo = false }

    fun grupos(api: RouterOsApi): List<Grupo> = leer(api).grupos

    private fun lectura(api: RouterOsApi): Estado {
        // The queue print is the only read allowed to fail the whole call; leases, hotspot users
        // and bindings fall back to empty lists.
        val colas = api.comando("/queue/simple/print", mapOf("stats" to ""))
        val leases = runCatching { api.comando("/ip/dhcp-server/lease/print") }.getOrDefault(emptyList())
        val activos = runCatching { api.comando("/ip/hotspot/active/print") }.getOrDefault(emptyList())
        val bypass = runCatching { api.comando("/ip/hotspot/ip-binding/print") }.getOrDefault(emptyList())
        val libres = bypass.filter { it["type"] == "bypassed" }
            .mapNotNull { it["mac-address"]?.uppercase() }.toSet()

        val grupos = colas.filter { (it["name"] ?: "").startsWith(PRE_GRUPO) }.map { g ->
            val (sub, baj) = par(g["max-limit"])
            val (rs, rb) = par(g["rate"])
            val (bs, bb) = par(g["bytes"])
            val hijas = colas.filter { it["parent"] == g["name"] }.mapNotNull { macDeCola(it) }
            Grupo(g["name"] ?: "", nombreGrupo(g), mb(baj), mb(sub),
                hijas, rb.num(), rs.num(), bb.num(), bs.num(), g["disabled"] != "true")
        }

        // Empezar por los leases del DHCP (nombre y dirección).
        val porMac = LinkedHashMap<String, Equipo>()
        // Bound leases are kept, and static ones too even when not bound.
        for (l in leases.filter { it["status"] == "bound" || it["dynamic"] == "false" }) {
            // active-address wins only when it is not blank; otherwise address is used, and then
            // an empty string.
            val ip = l["active-address"]?.ifBlank { l["address"] } ?: l["address"] ?: ""
            val nombre = (l["comment"] ?: "").removePrefix("PinZona: ").ifBlank { l["host-name"] ?: "" }.trim()
            // The lease loop fills the map first, the hotspot loop next and the queues last, so
            // each pass can keep or overwrite what the earlier one set.
            porMac.leerPoner(l["mac-address"] ?: "") { e ->
                Equipo(mac = e?.mac ?: l["mac-address"]!!.uppercase(), ip = ip, nombre = nombre)
            }
        }
        // Complementar con lo que está conectado ahora: usuario y bytes del hotspot.
        for (a in activos) {
            porMac.leerPoner(a["mac-address"] ?: "") { e ->
                val base = e ?: Equipo(mac = a["mac-address"]!!.uppercase(), ip = a["address"] ?: "", nombre = "")
                base.copy(
                    ip = if (e?.ip?.isNotBlank() == true) e.ip else (a["address"] ?: ""),
                    ficha = a["user"] ?: "",
                    bytesBajada = (a["bytes-out"] ?: "").num(),   // hacia el equipo
                    bytesSubida = (a["bytes-in"] ?: "").num(),    // desde el equipo
                )
            }
        }
        // Y cerrar con las colas: velocidad, pertenencia, tráfico.
        for (q in colas) {
            val mac = macDeCola(q) ?: continue
            val (sub, baj) = par(q["max-limit"])
            val (rs, rb) = par(q["rate"])
            val (bs, bb) = par(q["bytes"])
            // The target is cut at the first "/" or ",", so a list of several targets keeps only
            // the first IP.
            val ip = (q["target"] ?: "").substringBefore("/").substringBefore(",")
            val grupo = q["parent"]?.takeIf { it.startsWith(PRE_GRUPO) }
            // La nota sale del comentario, solo en las colas pz-vel-.
            val nota = (q["comment"] ?: "").substringAfter("PinZona: velocidad · ", "")
                .substringBefore(" · mac=")
                .let { if ((q["name"] ?: "").startsWith(PRE)) it else "" }
            // Queue values overwrite the hotspot byte counts with the queue's own counters, and
            // medido marks the device as having a queue.
            porMac.leerPoner(mac) { e ->
                (e ?: Equipo(mac, ip, nota)).copy(
                    nombre = e?.nombre?.ifBlank { nota } ?: nota,
                    bajada = mb(baj), subida = mb(sub), grupo = grupo,
                    rateBajada = rb.num(), rateSubida = rs.num(),
                    bytesBajada = bb.num(), bytesSubida = bs.num(),
                    cola = q["name"], medido = true,
                )
            }
        }
        return Estado(
            porMac.values.map { it.copy(libre = it.mac in libres,
                nombre = it.nombre.ifBlank { Equipos.nombre(it.mac) }) }
                .sortedWith(compareByDescending<Equipo> { it.grupo != null }
                    .thenByDescending { it.conTope }
                    .thenBy { it.titulo.lowercase() }),
            grupos,
        )
    }

    // ───────────────────────── equipo suelto ─────────────────────────

    private fun ipFija(api: RouterOsApi, mac: String, ip: String, nombre: String): String {
        // If fixing the IP fails, the given IP is used; with neither, the error below is thrown.
        val fija = runCatching { Equipos.fijarIp(api, mac, nombre) }.getOrDefault("")
        return fija.ifBlank { ip }.ifBlank {
            throw RouterOsError("No encontré la IP de ese equipo. Revisa que esté conectado.")
        }
    }

    /** Mete la IP en la lista pz-velocidad y asegura las reglas que saltan el fasttrack. */
    private fun sinFastTrack(api: RouterOsApi, ip: String, mac: String) {
        val l = api.comando("/ip/firewall/address-list/print",
            consulta = listOf("list=$LISTA"))
        // Una IP por MAC: si el equipo cambió de dirección, la vieja se borra.
        l.filter { (it["comment"] ?: "").endsWith("mac=$mac") && it["address"] != ip }
            .forEach { api.comando("/ip/firewall/address-list/remove", mapOf(".id" to it[".id"]!!)) }
        if (l.none { it["address"] == ip }) {
            api.agregar("/ip/firewall/address-list/add", mapOf(
                "list" to LISTA, "address" to ip, "comment" to "PinZona: velocidad · mac=$mac"))
        }
        asegurarReglas(api)
    }

    /**
     * Las reglas que saltan el fasttrack van ANTES de él. Si no hay fasttrack no
     * se hace nada; si no están las dos antes de él, se borran y se rehacen.
     */
    fun asegurarReglas(api: RouterOsApi) {
        val f = api.comando("/ip/firewall/filter/print")
        // Dynamic fasttrack rules are skipped, so only a static one is used as the anchor; with
        // none, no rules are added at all.
        val ft = f.firstOrNull { it["action"] == "fasttrack-connection" && it["dynamic"] != "true" } ?: return
        val mias = f.filter { it["comment"] == TAG_FT }
        val iFt = f.indexOf(ft)
        // Nothing is touched when exactly two tagged rules exist and both sit above the first
        // static fasttrack rule; any other count or position means removing them all and adding
        // both again.
        if (mias.size == 2 && mias.all { f.indexOf(it) < iFt }) return
        mias.forEach { api.comando("/ip/firewall/filter/remove", mapOf(".id" to it[".id"]!!)) }
        // El ancla se vuelve a leer después del borrado.
        val antes = api.comando("/ip/firewall/filter/print")
            .first { it["action"] == "fasttrack-connection" && it["dynamic"] != "true" }[".id"]!!
        // Una regla por sentido: origen y destino en la lista.
        for (lado in listOf("src-address-list", "dst-address-list")) {
            api.agregar("/ip/firewall/filter/add", mapOf(
                "chain" to "forward", lado to LISTA,
                "connection-state" to "established,related",
                "action" to "accept", "comment" to TAG_FT, "place-before" to antes))
        }
    }

    private fun sacarDeLista(api: RouterOsApi, mac: String) {
        api.comando("/ip/firewall/address-list/print", consulta = listOf("list=$LISTA"))
            .filter { (it["comment"] ?: "").endsWith("mac=${mac.uppercase()}") }
            .forEach { api.comando("/ip/firewall/address-list/remove", mapOf(".id" to it[".id"]!!)) }
        // Si la lista quedó vacía, sobran las reglas: se quitan.
        if (api.comando("/ip/firewall/address-list/print", consulta = listOf("list=$LISTA")).isEmpty()) {
            api.comando("/ip/firewall/filter/print").filter { it["comment"] == TAG_FT }
                .forEach { api.comando("/ip/firewall/filter/remove", mapOf(".id" to it[".id"]!!)) }
        }
    }

    /**
     * La cola SUBE al tope de la lista: MikroTik aplica las colas simples en
     * orden y un equipo con varias colas válidas toma la primera.
     */
    private fun moverArriba(api: RouterOsApi, nombre: String): Result<Unit> = runCatching {
        val todas = api.comando("/queue/simple/print")
        val primera = todas.firstOrNull()?.get(".id")
        val mia = todas.firstOrNull { it["name"] == nombre }?.get(".id")
        // Nothing is moved when the queue is missing, the list is empty, or it is already first.
        if (primera != null && mia != null && primera != mia) {
            api.comando("/queue/simple/move", mapOf("numbers" to mia, "destination" to primera))
        }
    }

    private fun cola(api: RouterOsApi, nombre: String): Map<String, String>? =
        api.comando("/queue/simple/print", consulta = listOf("name=$nombre")).firstOrNull()

    private fun colaDe(api: RouterOsApi, mac: String): Map<String, String>? =
        cola(api, nombreCola(mac)) ?: cola(api, Equipos.nombreCola(mac))

    /**
     * Pone el tope a un equipo, opcionalmente dentro de un grupo. `0` en un
     * sentido lo deja libre en ese sentido; `0`/`0` sin grupo quita su cola.
     */
    fun limitar(api: RouterOsApi, mac: String, ip: String, nombre: String,
                bajada: Double, subida: Double, grupo: String? = null): String {
        // Negative values are rejected before anything on the router is changed.
        if (bajada < 0 || subida < 0) throw RouterOsError("La velocidad no puede ser negativa.")
        val m = mac.uppercase()
        // Zero both ways with no group removes the queue entirely instead of writing "0/0".
        if (bajada == 0.0 && subida == 0.0 && grupo == null) {
            quitar(api, m)
            return "Listo: ${nombre.ifBlank { m }} quedó sin límite."
        }
        val laIp = ipFija(api, m, ip, nombre)
        // Limits are written upload first: 1.5 up and 8 down give "1500k/8M".
        val lim = "${texto(subida)}/${texto(bajada)}"
        // The "·" in the name is swapped and the name is cut to 40 characters, so the " · mac="
        // split in leer still works.
        val nota = "PinZona: velocidad · ${nombre.replace("·", "-").take(40)} · mac=$m"
        val antes = colaDe(api, m)
        // Only parents named pz-grupo- count as a group; any other parent is left as it was.
        val grupoViejo = antes?.get("parent")?.takeIf { it.startsWith(PRE_GRUPO) }

        // Sale de su grupo actual antes de cambiar números: si se queda, el
        // padre le sigue pegando el tope por encima.
        if (antes != null && grupoViejo != grupo) {
            api.comando("/queue/simple/set", mapOf(".id" to antes[".id"]!!, "parent" to "none"))
            if (grupoViejo != null) sacarIp(api, grupoViejo, laIp)
        }
        if (grupo != null) meterIp(api, grupo, laIp)

        val padre = if (grupo != null) mapOf("parent" to grupo) else emptyMap()
        if (antes != null) {
            api.comando("/queue/simple/set",
                mapOf(".id" to antes[".id"]!!, "target" to "$laIp/32", "max-limit" to lim) + padre +
                    (if ((antes["name"] ?: "").startsWith(PRE)) mapOf("comment" to nota) else emptyMap()))
        } else {
            api.agregar("/queue/simple/add", mapOf(
                "name" to nombreCola(m), "target" to "$laIp/32", "max-limit" to lim,
                "comment" to nota) + padre)
        }
        // Sin grupo sube la cola propia; con grupo, la del grupo.
        if (grupo == null) moverArriba(api, antes?.get("name") ?: nombreCola(m)) else moverArriba(api, grupo)
        sinFastTrack(api, laIp, m)
        // The name is remembered only when it is not blank.
        if (nombre.isNotBlank()) Equipos.nombres[m] = nombre
        return if (bajada == 0.0 && subida == 0.0)
            "Listo: ${nombre.ifBlank { m }} entró al grupo, sin tope propio."
        else
            "Listo: ${nombre.ifBlank { m }} queda con ${if (bajada > 0) "${fmt(bajada)} Mb de bajada" else "bajada libre"} y ${if (subida > 0) "${fmt(subida)} Mb de subida" else "subida libre"}."
    }

    fun fmt(m: Double) = if (m == floor(m)) "${m.toLong()}" else Fmt.num(m)

    fun quitar(api: RouterOsApi, mac: String) {
        val q = colaDe(api, mac) ?: return
        // Group targets are stored as ip/32, so the bare IP is needed to match both forms in
        // sacarIp.
        val ip = (q["target"] ?: "").substringBefore("/")
        val g = q["parent"]?.takeIf { it.startsWith(PRE_GRUPO) }
        if (g != null) {
            // The child leaves the group before being removed, and its IP is then taken out of the
            // parent's target.
            api.comando("/queue/simple/set", mapOf(".id" to q[".id"]!!, "parent" to "none"))
            sacarIp(api, g, ip)
        }
        api.comando("/queue/simple/remove", mapOf(".id" to q[".id"]!!))
        sacarDeLista(api, mac)
    }

    // ───────────────────────── grupos ─────────────────────────

    private fun Map<String, String>.objetivos() =
        (this["target"] ?: "").split(",").map { it.trim() }.filter { it.isNotBlank() }

    private fun meterIp(api: RouterOsApi, grupo: String, ip: String) {
        val g = cola(api, grupo) ?: throw RouterOsError("Ese grupo ya no existe. Actualiza la lista.")
        val t = g.objetivos().filter { it != "0.0.0.1/32" && it != "0.0.0.1" }
        if ("$ip/32" !in t) api.comando("/queue/simple/set",
            mapOf(".id" to g[".id"]!!, "target" to (t + "$ip/32").joinToString(",")))
    }

    private fun sacarIp(api: RouterOsApi, grupo: String, ip: String) {
        val g = cola(api, grupo) ?: return
        val t = g.objetivos().filter { it != "$ip/32" && it != ip }
        api.comando("/queue/simple/set",
            mapOf(".id" to g[".id"]!!, "target" to (t.ifEmpty { listOf("0.0.0.1/32") }).joinToString(",")))
    }

    fun crearGrupo(api: RouterOsApi, nombre: String, bajada: Double, subida: Double,
                   equipos: List<Equipo>): String {
        val n = nombre.trim()
        if (n.isBlank()) throw RouterOsError("Ponle nombre al grupo.")
        // A group with no cap in either direction is rejected.
        if (bajada <= 0 && subida <= 0) throw RouterOsError("Ponle tope al grupo (bajada, subida o las dos).")
        val todas = api.comando("/queue/simple/print")
        if (todas.any { (it["name"] ?: "").startsWith(PRE_GRUPO) && nombreGrupo(it).equals(n, true) })
            throw RouterOsError("Ya hay un grupo con ese nombre.")
        // The number taken is the lowest from 1 to 9999 not already used by a pz-grupo- queue; if
        // all are taken, first throws.
        val usado = todas.mapNotNull { it["name"]?.removePrefix(PRE_GRUPO)?.toIntOrNull() }.toSet()
        val cola = PRE_GRUPO + ((1..9999).first { it !in usado })
        api.agregar("/queue/simple/add", mapOf(
            "name" to cola, "target" to "0.0.0.1/32",
            "max-limit" to "${texto(subida)}/${texto(bajada)}",
            "comment" to "PinZona: grupo · ${n.replace("·", "-").take(40)}"))
        moverArriba(api, cola)
        // Each device keeps its own limits and joins the new group through limitar.
        equipos.forEach { e ->
            limitar(api, e.mac, e.ip, e.nombre, e.bajada, e.subida, grupo = cola)
        }
        return "Listo: grupo «$n» con ${cuentaEq(equipos.size)} y ${fmt(bajada)} / ${fmt(subida)} Mb para todos juntos."
    }

    private fun cuentaEq(n: Int) = if (n == 1) "1 equipo" else "$n equipos"

    fun cambiarGrupo(api: RouterOsApi, cola: String, nombre: String, bajada: Double, subida: Double) {
        val g = this.cola(api, cola) ?: throw RouterOsError("Ese grupo ya no existe.")
        if (bajada <= 0 && subida <= 0) throw RouterOsError("Ponle tope al grupo (bajada, subida o las dos).")
        api.comando("/queue/simple/set", mapOf(
            ".id" to g[".id"]!!, "max-limit" to "${texto(subida)}/${texto(bajada)}",
            "comment" to "PinZona: grupo · ${nombre.trim().replace("·", "-").take(40)}"))
    }

    /** Disuelve el grupo. Las colas pz-vel- sin tope propio se borran; las demás quedan sueltas. */
    fun quitarGrupo(api: RouterOsApi, cola: String) {
        api.comando("/queue/simple/print").filter { it["parent"] == cola }.forEach { h ->
            val (sub, baj) = par(h["max-limit"])
            // Children with no cap of their own, and only pz-vel- ones, are deleted; the rest go
            // back to top level and are moved first.
            if (mb(sub) == 0.0 && mb(baj) == 0.0 && (h["name"] ?: "").startsWith(PRE)) {
                api.comando("/queue/simple/remove", mapOf(".id" to h[".id"]!!))
                macDeCola(h)?.let { sacarDeLista(api, it) }
            } else {
                api.comando("/queue/simple/set", mapOf(".id" to h[".id"]!!, "parent" to "none"))
                moverArriba(api, h["name"] ?: "")
            }
        }
        // The parent is removed last, once it has no children.
        cola(api, cola)?.let { api.comando("/queue/simple/remove", mapOf(".id" to it[".id"]!!)) }
    }

    fun quitarTodo(api: RouterOsApi) {
        // Groups are dissolved first so their children are already loose before the pz-vel- sweep;
        // pz-libre- queues are left alone.
        api.comando("/queue/simple/print").filter { (it["name"] ?: "").startsWith(PRE_GRUPO) }
            .forEach { quitarGrupo(api, it["name"]!!) }
        // Luego las pz-vel- que quedaron sueltas.
        api.comando("/queue/simple/print").filter { (it["name"] ?: "").startsWith(PRE) }.forEach {
            api.comando("/queue/simple/remove", mapOf(".id" to it[".id"]!!))
            macDeCola(it)?.let { m -> sacarDeLista(api, m) }
        }
    }

    /** Guarda bajo la MAC en mayúsculas lo que devuelve f a partir de lo que ya había. */
    private fun LinkedHashMap<String, Equipo>.leerPoner(mac: String, f: (Equipo?) -> Equipo) {
        val m = mac.uppercase()
        // A blank MAC is ignored, and keys are always upper case, so the three sources merge on
        // one entry.
        if (m.isNotBlank()) this[m] = f(this[m])
    }
}
