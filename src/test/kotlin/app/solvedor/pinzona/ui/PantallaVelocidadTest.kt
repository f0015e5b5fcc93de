package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Prioridad
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Velocidad
import app.solvedor.pinzona.masterPagado
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Límite de velocidad (desde el menú de App) y Prioridad (su tarjeta de las herramientas) contra el router de prueba. */
class PantallaVelocidadTest {
    /**
     * One router and one API session per test instance.
     */
    private val router = RouterFalso.iniciar()
    private val api = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    init {
        masterPagado()
        Rt.guardarCfg(RouterConfig("Velocidad", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZVEL"))
    }
    /**
     * The session is closed before its router stops.
     */
    @AfterEach fun parar() { api.close(); router.parar(); Rt.olvidarRouters() }

    private val galaxy = "A4:C3:F0:5B:12:9E"   // 192.168.88.23, con sesión del hotspot
    /**
     * A null q sends no query, which lists everything.
     */
    private fun lista(menu: String, q: String? = null) = api.comando("$menu/print", consulta = listOfNotNull(q))
    /**
     * Null when no queue has that name. Throws if there are two.
     */
    private fun cola(n: String) = lista("/queue/simple", "name=$n").singleOrNull()

    /** La app abierta en Límite de velocidad, ya leída. */
    private fun velocidad(f: Escena.() -> Unit) {
        sinCuentaDebug = true
        Nav.actual = Pantalla.Inicio
        // Waits for a known device so the device list has been read.
        Escena(alto = 2400) { App() }.use { e -> e.tocar("Límite de velocidad"); e.esperar { "Galaxy-A14" in it }; e.f() }
    }

    /** Toca el botón de ícono que se describe como [d] (el primero). */
    private fun Escena.tocarIcono(d: String) {
        // cuadro before and after lets the tree settle and the click take effect.
        cuadro()
        var n = escena.semanticsOwners.flatMap { it.getAllSemanticsNodes(false) }
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(d) == true }
        // An icon node usually has no click action of its own, so the walk climbs to the clickable
        // ancestor. !! throws if none exists.
        while (SemanticsActions.OnClick !in n.config) n = n.parent!!
        n.config[SemanticsActions.OnClick].action!!()
        cuadro()
    }

    @Test
    fun `los equipos con su gasto, y la cola nueva con la velocidad de ahora en la lectura de cada 5 s`() = velocidad {
        assertTrue(textos().count { Regex("Gastó \\d+ MB").matches(it) } == 2, "${textos()}")
        // The limit is set outside the screen, so only the periodic read can show it. 8 s covers
        // one 5 s cycle.
        Velocidad.limitar(api, galaxy, "", "", 4.0, 1.0)   // por fuera de la pantalla
        esperar(8_000) { l -> "Tope ↓ 4 Mb ↑ 1 Mb" in l && l.any { Regex("↓ [\\d.,]+ (kbps|Mbps) {2}↑ [\\d.,]+ (kbps|Mbps)").matches(it) } }
    }

    @Test
    fun `buscar por nombre, ficha, IP o MAC`() = velocidad {
        for ((busca, sale) in listOf("galaxy" to "Galaxy-A14", "730155" to "Luis", "88.57" to "Redmi-Note-12", "d8:bb" to "PC de la caja")) {
            escribir("Buscar por nombre, ficha, IP o MAC", busca)
            val t = textos()
            assertTrue(sale in t && listOf("Galaxy-A14", "Luis", "Redmi-Note-12", "PC de la caja").count { it in t } == 1, "$busca: $t")
        }
    }

    @Test
    fun `poner y cambiar el limite de un equipo con el nombre escrito, gastando un uso de la prueba de Master`() {
        // A trial Master valid three more days with 3 uses and no use spent yet. cargarGuardado
        // reloads it from preferences.
        Sistema.ctx.getSharedPreferences("pinzona", android.content.Context.MODE_PRIVATE).edit().remove("masterUso_velocidad")
            .putString("masterPc", """{"master":{"activo":true,"motivo":"prueba","hasta":"${LocalDate.now().plusDays(3)}","usos_max":3}}""").apply()
        Master.cargarGuardado()
        velocidad {
            tocar("Poner límite")   // la primera fila: Galaxy-A14
            // A decimal comma is accepted, and 1,5 shows as 1,50.
            escribir("Nombre del equipo", "Tablet de Ana"); escribir("Bajada (Mb)", "4"); escribir("Subida (Mb)", "1,5")
            tocar("Aplicar")
            esperar { l -> "Listo: Tablet de Ana queda con 4 Mb de bajada y 1,50 Mb de subida." in l && "Tope ↓ 4 Mb ↑ 1,50 Mb" in l }
            tocar("Cambiar")
            // An empty upload means no upload cap.
            escribir("Bajada (Mb)", "8"); escribir("Subida (Mb)", "")
            tocar("Aplicar")
            esperar { l -> "Listo: Tablet de Ana queda con 8 Mb de bajada y subida libre." in l && "Tope ↓ 8 Mb ↑ libre" in l }
        }
        // Each Aplicar spends one trial use.
        assertEquals(2, Master.estado!!.usos["velocidad"])
        val q = cola(Velocidad.nombreCola(galaxy))!!
        // max-limit is upload/download, so 8 Mb down with free upload is "0/8M".
        assertEquals(listOf("0/8M", "192.168.88.23/32", "PinZona: velocidad · Tablet de Ana · mac=$galaxy"), listOf(q["max-limit"], q["target"], q["comment"]))
        val l = lista("/ip/dhcp-server/lease", "mac-address=$galaxy").single()
        // The lease becomes static and carries the typed name.
        assertEquals("false" to "Tablet de Ana", l["dynamic"] to l["comment"])
        assertEquals(listOf("192.168.88.23"), lista("/ip/firewall/address-list", "list=pz-velocidad").map { it["address"] })
        val f = lista("/ip/firewall/filter").map { it["comment"] }
        // Two rules sit right above the default fasttrack rule, so limited traffic skips fasttrack
        // and the queues see it.
        assertEquals(listOf("PinZona: velocidad sin fasttrack", "PinZona: velocidad sin fasttrack", "defconf: fasttrack"),
            f.subList(f.indexOf("defconf: fasttrack") - 2, f.indexOf("defconf: fasttrack") + 1))
    }

    @Test
    fun `quitar el limite de un equipo`() {
        Velocidad.limitar(api, galaxy, "", "", 4.0, 1.0)
        velocidad {
            esperar { "Tope ↓ 4 Mb ↑ 1 Mb" in it }
            tocarIcono("Quitar el límite")
            esperar { l -> "Listo: Galaxy-A14 quedó sin límite." in l && "Tope ↓ 4 Mb ↑ 1 Mb" !in l }
        }
        assertNull(cola(Velocidad.nombreCola(galaxy)))
        // Removing the last limit also clears the address list and PinZona's filter rules.
        assertTrue(lista("/ip/firewall/address-list").isEmpty() && lista("/ip/firewall/filter").none { "PinZona" in it["comment"].orEmpty() })
    }

    @Test
    fun `crear, cambiar y quitar un grupo, y el equipo con tope propio lo conserva`() {
        Velocidad.limitar(api, galaxy, "", "", 4.0, 1.0)
        velocidad {
            tocar("Crear grupo")
            escribir("Nombre (ej. Oficina, Edificio A)", "Oficina")
            escribir("Bajada para todos (Mb)", "10"); escribir("Subida para todos (Mb)", "2")
            // ultimo picks the checkbox in the dialog, not the device row behind it.
            pulsar("Galaxy-A14", ultimo = true); pulsar("Luis", ultimo = true)
            pulsar("Guardar")
            esperar { l -> "Listo: grupo «Oficina» con 2 equipos y 10 / 2 Mb para todos juntos." in l && "Grupo: Oficina" in l }
            assertEquals("2M/10M", cola("pz-grupo-1")!!["max-limit"])
            // Galaxy keeps its own 4 down / 1 up cap. Luis gets an uncapped 0/0 queue. Both hang
            // from the group queue.
            assertEquals(listOf("1M/4M", "0/0"), listOf(galaxy, "3C:28:6D:91:0A:47").map { m ->
                cola(Velocidad.nombreCola(m))!!.also { assertEquals("pz-grupo-1", it["parent"]) }["max-limit"] })
            tocar("Oficina")
            // The second tap on Luis unticks him, so his queue goes and the group targets only
            // Galaxy.
            escribir("Bajada para todos (Mb)", "20"); pulsar("Luis", ultimo = true)
            pulsar("Guardar")
            esperar { "Listo: grupo «Oficina» guardado." in it }
            assertEquals("2M/20M" to "192.168.88.23/32", cola("pz-grupo-1")!!.let { it["max-limit"] to it["target"] })
            assertNull(cola(Velocidad.nombreCola("3C:28:6D:91:0A:47")))
            tocarIcono("Acciones"); tocar("Eliminar")
            pulsar("Quitar grupo")
            esperar { "Listo: grupo «Oficina» quitado." in it }
        }
        assertNull(cola("pz-grupo-1"))
        // Removing the group keeps the device's own cap and detaches it (parent none).
        assertEquals("1M/4M" to "none", cola(Velocidad.nombreCola(galaxy))!!.let { it["max-limit"] to it["parent"] })
    }

    @Test
    fun `la tarjeta del grupo apaga y prende su cola, abre sus equipos y lo duplica`() {
        Velocidad.crearGrupo(api, "Oficina", 10.0, 2.0, emptyList())
        velocidad {
            tocarIcono("Acciones"); tocar("Desactivar simple queue")
            esperar { "Listo: grupo «Oficina» apagado." in it }
            assertEquals("true", cola("pz-grupo-1")!!["disabled"])
            tocarIcono("Acciones"); tocar("Activar simple queue")
            esperar { "Listo: grupo «Oficina» prendido." in it }
            assertEquals("false", cola("pz-grupo-1")!!["disabled"])
            tocarIcono("Acciones"); tocar("Asignar equipos")
            esperar { "Grupo «Oficina»" in it && "Equipos del grupo (0)" in it }
            pulsar("Cancelar")
            tocarIcono("Acciones"); tocar("Duplicar")
            esperar { l -> l.any { it.startsWith("Listo: grupo «Oficina (copia)» con 0 equipos") } && "Oficina (copia)" in l }
        }
        assertEquals("2M/10M", lista("/queue/simple", "comment=PinZona: grupo · Oficina (copia)").single()["max-limit"])
    }

    @Test
    fun `prioridad - ponerla apaga el FastTrack y arma listas, marcas y colas, su uso por nivel, y quitarla lo devuelve`() {
        // The lambda re-reads the flag on each call. The router has exactly one fasttrack rule.
        val ft = { lista("/ip/firewall/filter", "action=fasttrack-connection").single()["disabled"] }
        Escena { PrioridadHerramientas() }.use { e ->
            e.escribir("Bajada (Mbps)", "50"); e.escribir("Subida (Mbps)", "10")
            e.tocar("Poner prioridad")
            e.esperar { "Listo: llamadas, juegos y banco van primero." in it && "Quitar prioridad" in it }
        }
        assertEquals("true", ft())
        // One address-list entry per bank and per download entry.
        assertEquals(Prioridad.getBancosLista().size + Prioridad.DESCARGAS.size, lista("/ip/firewall/address-list").size)
        assertEquals(22, lista("/ip/firewall/mangle").count { it["action"] == "mark-packet" })
        val t = lista("/queue/tree").associateBy { it["name"] }
        // Ceilings are 90% of the contract: 50 → 45M and 10 → 9M.
        assertEquals(listOf("45M", "9M", "5", "1M"), listOf(t["pz-prio-baj"]!!["max-limit"], t["pz-prio-sub"]!!["max-limit"],
            t["pz-prio-normal-baj"]!!["priority"], t["pz-prio-baja-sub"]!!["limit-at"]))
        // Waiting lets the router's queues count some bytes before the percentages are read.
        Thread.sleep(1_500)   // las colas del router de prueba cuentan bytes
        Escena { PrioridadHerramientas() }.use { e ->
            val pct = e.esperar { "Alta" in it }.filter { it.endsWith(" %") }.map { it.removeSuffix(" %").toInt() }
            // Three levels, each above zero, summing to 98–100 to allow for rounding.
            assertTrue(pct.size == 3 && pct.all { it > 0 } && pct.sum() in 98..100, "$pct")
            e.tocar("Quitar prioridad")
            e.esperar { "Se quitó la prioridad." in it && "Poner prioridad" in it }
        }
        assertEquals("false", ft())
        assertTrue(listOf("/ip/firewall/address-list", "/ip/firewall/mangle", "/queue/tree", "/system/script").all { lista(it).isEmpty() })
    }

    @Test
    fun `prioridad - sin bajada ni subida escritas sale el mensaje del codigo y nada llega al router`() {
        Escena { PrioridadHerramientas() }.use { e ->
            e.tocar("Poner prioridad")
            e.esperar { "Escribe cuánto internet tienes (bajada y subida)." in it }
        }
        // Compared with != so an absent flag also passes.
        assertTrue(lista("/ip/firewall/filter", "action=fasttrack-connection").single()["disabled"] != "true")
        assertTrue(listOf("/ip/firewall/address-list", "/ip/firewall/mangle", "/queue/tree", "/system/script").all { lista(it).isEmpty() })
    }

    @Test
    fun `prioridad - reajustar los techos a otro contrato`() {
        Prioridad.poner(api, 50, 10)
        Prioridad.ajustar(api, 100, 20)
        val t = lista("/queue/tree").associate { it["name"] to (it["max-limit"] to it["limit-at"]) }
        // 100 × 0.9 = 90M and 20 × 0.9 = 18M. The low level's limit-at is 10%: 10M and 2M.
        assertEquals("90M" to null, t["pz-prio-baj"]); assertEquals("18M" to null, t["pz-prio-alta-sub"])
        assertEquals("90M" to "10M", t["pz-prio-baja-baj"]); assertEquals("18M" to "2M", t["pz-prio-baja-sub"])
    }

    @Test
    fun `prioridad - sin nada contado todavia cada nivel sale en 0 por ciento`() =
        Escena { Column { PrioridadDatoTarjeta("Alta", Prioridad.Nivel.ALTA, 0, mutableStateOf(emptyMap())) } }.use {
            // With nothing counted yet, the card shows 0 % and 0 MB.
            assertTrue("0 %" in it.textos() && "0 MB" in it.textos())
        }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            // @BeforeAll runs before any instance, so arrancarApp precedes each instance's init.
            arrancarApp()
        }
    }
}
