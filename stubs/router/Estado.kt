package stubs.router

import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Error que el router de prueba contesta con `!trap =message=…`. */
internal class Trampa(mensaje: String) : Exception(mensaje)

internal typealias Fila = MutableMap<String, String>

/**
 * Estado del router de prueba: un almacén genérico de menús de RouterOS (filas de textos) leído
 * del archivo de datos, con los verbos de cualquier menú (print/add/set/remove/enable/disable/
 * unset/move). Las órdenes con efecto propio están en [RouterFalso].
 */
internal class Estado(private val datos: Map<String, Any?>) {
    private class Vista(val base: String, val campo: String, val valor: String)

    private fun mapa(k: String) = datos[k] as? Map<*, *> ?: emptyMap<String, Any?>()
    private fun lista(k: String) = (datos[k] as? List<*>).orEmpty().map { it.toString() }.toSet()
    private fun fila(m: Map<*, *>): Fila = m.entries.associateTo(LinkedHashMap()) { it.key.toString() to it.value.toString() }

    /** Menús de varias filas (`/ip/hotspot/user`) y de una sola (`/system/identity`). */
    val listas = LinkedHashMap<String, MutableList<Fila>>()
    val unicos = LinkedHashMap<String, Fila>()
    /** Submenús que muestran parte de otro: `/interface/ethernet` = `/interface?type=ether`. */
    private val vistas = mapa("vistas").entries.associate { (k, v) ->
        val (base, filtro) = v.toString().split('?', limit = 2)
        k.toString() to Vista(base, filtro.substringBefore('='), filtro.substringAfter('='))
    }
    /** Menús de estado (sesiones, archivos, registro…): no van al respaldo ni al export. */
    val estadoMenus = lista("estado")
    private val nombreUnico = lista("nombreUnico")
    /** Órdenes que el router acepta sin que cambien nada aquí (renovar DHCP, vaciar caché DNS…). */
    val ordenes = lista("ordenes")
    private val ocultos = mapa("ocultos").entries.associate { (k, v) -> k.toString() to (v as List<*>).map { it.toString() } }
    private val predeterminados = mapa("predeterminados").entries.associate { (k, v) -> k.toString() to fila(v as Map<*, *>) }
    /** Contadores que crecen solos, en unidades por segundo, por menú (o `menú?campo=valor`) y campo. */
    val crecimiento = mapa("crecimiento").entries.associate { (k, v) ->
        k.toString() to (v as Map<*, *>).entries.associate { it.key.toString() to it.value.toString().toDouble() }
    }
    /** Direcciones que contestan al /ping y su demora en ms. */
    val alcanzables = mapa("alcanzables").entries.associate { it.key.toString() to it.value.toString().toDouble() }
    private val config = datos.filterKeys { it != "menus" }
    private var siguiente = (datos["siguienteId"] ?: 1).toString().toInt()
    /** Segundos que el reloj del router va adelantado a la hora real de su zona. */
    var desfaseReloj = (datos["desfaseReloj"] ?: 0).toString().toLong()
    /** Uptime al arrancar (el del archivo; 0 tras un reinicio) y momento del arranque. */
    var uptimeBase = 0L
    var arranque = System.currentTimeMillis()
    @Volatile var sucio = false

    init {
        cargarMenus(mapa("menus"))
        uptimeBase = segundos(unicos["/system/resource"]?.get("uptime").orEmpty())
    }

    fun cargarMenus(menus: Map<*, *>) {
        for ((k, v) in menus) when (v) {
            is List<*> -> listas[k.toString()] = v.mapTo(mutableListOf()) { f ->
                fila(f as Map<*, *>).also { if (".id" !in it) it.putFirst(".id", nuevoId()) }
            }
            is Map<*, *> -> unicos[k.toString()] = fila(v)
        }
    }

    private fun Fila.putFirst(k: String, v: String) {
        val resto = LinkedHashMap(this); clear(); put(k, v); putAll(resto)
    }

    fun nuevoId() = "*" + Integer.toHexString(siguiente++).uppercase()

    /** Menús de configuración (sin los de estado), para el respaldo. */
    fun menusConfig(): Map<String, Any> =
        (listas + unicos).filterKeys { it !in estadoMenus }

    fun aDatos(): Map<String, Any?> {
        unicos["/system/resource"]?.put("uptime", duracion(uptime()))
        return LinkedHashMap(config).apply {
            put("siguienteId", siguiente); put("desfaseReloj", desfaseReloj)
            put("menus", LinkedHashMap<String, Any>(listas).apply { putAll(unicos) })
        }
    }

    fun uptime() = uptimeBase + (System.currentTimeMillis() - arranque) / 1000

    fun existe(menu: String) = menu in listas || menu in unicos || menu in vistas

    /** Filas que muestra [menu] (las del menú base que pasan el filtro, si es una vista). */
    fun filas(menu: String): List<Fila> {
        unicos[menu]?.let { return listOf(it) }
        listas[menu]?.let { return it }
        val v = vistas[menu] ?: throw Trampa("no such command prefix")
        return listas[v.base].orEmpty().filter { it[v.campo] == v.valor }
    }

    /** Las filas de [menu] que nombra [refs] (`*5,*6` o nombres); todas deben existir. */
    fun buscar(menu: String, refs: String?): List<Fila> {
        val filas = filas(menu)
        if (refs.isNullOrBlank()) throw Trampa("no such item")
        return refs.split(',').map { r ->
            filas.firstOrNull { it[".id"] == r || it["name"] == r } ?: throw Trampa("no such item")
        }
    }

    private fun base(menu: String) = listas[menu] ?: vistas[menu]?.let { listas[it.base] } ?: throw Trampa("no such command")

    private fun texto(k: String) = k in setOf("name", "comment", "password", "contents", "source", "on-event", "on-login",
        "on-logout", "on-up", "on-down", "data")

    /** Pasa `yes`/`no` a `true`/`false`, como los muestra la API. */
    private fun valores(a: Map<String, String>) = a.mapValues { (k, v) ->
        if (texto(k)) v else when (v) { "yes" -> "true"; "no" -> "false"; else -> v }
    }

    fun imprimir(menu: String, a: Map<String, String>, consultas: List<String>): List<Map<String, String>> {
        val props = a[".proplist"]?.split(',')?.toSet()
        val sin = ocultos[menu].orEmpty()
        return filas(menu).filter { f -> consultas.all { cumple(f, it) } }.map { f ->
            f.filterKeys { k -> k !in sin && (props == null || k in props) }
        }
    }

    /** Una consulta de la API: `name=valor`, `name` (tiene el campo) o `-name` (no lo tiene). */
    fun cumple(f: Map<String, String>, q: String): Boolean = when {
        // Query operation words such as `?#|` or `?#!` are accepted and ignored, so every
        // condition is simply ANDed, whereas RouterOS combines them as a stack. The `?<` and `?>`
        // comparisons are not understood here either.
        q.startsWith("#") -> true
        q.startsWith("-") -> q.drop(1) !in f
        '=' !in q -> q in f
        else -> q.substringBefore('=').let { k -> (f[k] ?: "") == q.substringAfter('=') }
    }

    fun agregar(menu: String, a: Map<String, String>): String {
        if (menu in unicos) throw Trampa("no such command")
        val lista = base(menu)
        val nueva: Fila = LinkedHashMap()
        nueva[".id"] = nuevoId()
        vistas[menu]?.let { nueva[it.campo] = it.valor }
        nueva.putAll(valores(a.filterKeys { it != "place-before" && it != ".id" }))
        val raiz = vistas[menu]?.base ?: menu
        for (m in setOf(menu, raiz)) predeterminados[m]?.forEach { (k, v) -> nueva.putIfAbsent(k, v) }
        if (raiz !in estadoMenus) nueva.putIfAbsent("disabled", "false")
        val nombre = nueva["name"]
        if (nombre != null && raiz in nombreUnico && lista.any { it["name"] == nombre })
            throw Trampa("failure: already have item with such name")
        val antes = a["place-before"]?.let { p -> buscar(menu, p).first().let { lista.indexOf(it) } } ?: -1
        if (antes >= 0) lista.add(antes, nueva) else lista.add(nueva)
        sucio = true
        return nueva[".id"]!!
    }

    fun cambiar(menu: String, a: Map<String, String>) {
        val campos = valores(a.filterKeys { it != ".id" && it != "numbers" })
        val filas = unicos[menu]?.let { listOf(it) } ?: buscar(menu, a[".id"] ?: a["numbers"])
        val nombre = campos["name"]
        if (nombre != null && (vistas[menu]?.base ?: menu) in nombreUnico &&
            (listas[menu] ?: listas[vistas[menu]?.base]).orEmpty().any { f -> f["name"] == nombre && filas.none { it === f } })
            throw Trampa("failure: already have item with such name")
        filas.forEach { it.putAll(campos) }
        sucio = true
    }

    /** Verbos genéricos de cualquier menú; null si [verbo] no es uno de ellos. */
    fun verbo(menu: String, verbo: String, a: Map<String, String>, q: List<String>): Pair<List<Map<String, String>>, String?>? {
        val ref = a[".id"] ?: a["numbers"]
        when (verbo) {
            "print", "getall" -> {
                val filas = imprimir(menu, a, q)
                return if ("count-only" in a) emptyList<Map<String, String>>() to filas.size.toString() else filas to null
            }
            "add" -> return emptyList<Map<String, String>>() to agregar(menu, a)
            "set", "update" -> cambiar(menu, a)
            "enable", "disable" -> cambiar(menu, mapOf(".id" to ref.orEmpty(), "disabled" to (verbo == "disable").toString()))
            "make-static" -> cambiar(menu, mapOf(".id" to ref.orEmpty(), "dynamic" to "false"))
            "unset" -> (unicos[menu]?.let { listOf(it) } ?: buscar(menu, ref)).forEach { it.remove(a["value-name"]) }
            "remove" -> { val quitar = buscar(menu, ref); base(menu).removeAll { f -> quitar.any { it === f } } }
            "move" -> {
                val lista = base(menu)
                val mover = buscar(menu, ref)
                lista.removeAll { f -> mover.any { it === f } }
                val destino = a["destination"]?.let { d -> buscar(menu, d).first().let { lista.indexOf(it) } } ?: -1
                lista.addAll(if (destino >= 0) destino else lista.size, mover)
            }
            else -> return null
        }
        sucio = true
        return emptyList<Map<String, String>>() to null
    }

    // ─── reloj ───

    private val zona: ZoneId get() = unicos["/system/clock"]?.get("time-zone-name")
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneOffset.UTC

    fun ahora(): ZonedDateTime = ZonedDateTime.now(zona).plusSeconds(desfaseReloj)

    /** La hora como la escribe RouterOS 7 en el log y en `last-started`. */
    fun marca(): String = ahora().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /** `/system/clock/print`: fecha y hora vivas con la zona y el desfase del router. */
    fun reloj(): Fila {
        val r = unicos.getOrPut("/system/clock") { LinkedHashMap() }
        val t = ahora()
        r["time"] = t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        r["date"] = t.format(DateTimeFormatter.ISO_LOCAL_DATE)
        r["gmt-offset"] = t.offset.id.let { if (it == "Z") "+00:00" else it }
        return r
    }

    /** `/system/clock/set`: la zona se cambia tal cual; `date`/`time` mueven el desfase. */
    fun ponerReloj(a: Map<String, String>) {
        val r = reloj()
        r.putAll(valores(a.filterKeys { it != "date" && it != "time" }))
        val t = ahora()
        val fecha = a["date"]?.let { d ->
            runCatching { java.time.LocalDate.parse(d) }.getOrNull()
                ?: java.time.LocalDate.parse(d.replaceFirstChar { it.uppercase() }, DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.US))
        } ?: t.toLocalDate()
        val hora = a["time"]?.let { java.time.LocalTime.parse(it) } ?: t.toLocalTime()
        desfaseReloj += java.time.Duration.between(t, fecha.atTime(hora).atZone(zona)).seconds
        reloj()
        sucio = true
    }

    companion object {
        private val unidades = mapOf('w' to 604800L, 'd' to 86400L, 'h' to 3600L, 'm' to 60L, 's' to 1L)

        /** Segundos de un tiempo de RouterOS: `1w2d3h4m5s`, `01:02:03` o `1d 01:02:03`. */
        fun segundos(t: String): Long {
            var total = 0L
            var n = 0L
            for (parte in t.trim().split(' ')) {
                if (':' in parte) { total += parte.split(':').fold(0L) { s, x -> s * 60 + (x.toLongOrNull() ?: 0) }; continue }
                for (c in parte) when {
                    c.isDigit() -> n = n * 10 + (c - '0')
                    c in unidades -> { total += n * unidades[c]!!; n = 0 }
                    else -> n = 0
                }
            }
            return total
        }

        /** Tiempo como lo muestra la API de RouterOS 7: `3d4h12m30s`, `0s`. */
        fun duracion(seg: Long): String = buildString {
            var r = seg
            for ((u, s) in unidades) if (r >= s && (u != 's' || r > 0)) { append(r / s).append(u); r %= s }
        }.ifEmpty { "0s" }
    }
}
