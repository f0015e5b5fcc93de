package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Fibra
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.masterPagado
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.RouterOsError
import app.solvedor.pinzona.sinCuentaDebug
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Fibra (PPPoE), desde el menú de App, contra el router de prueba. */
class PantallaFibraTest {
    private val router = RouterFalso.iniciar()
    /**
     * One connection serves the whole test. JUnit builds a new instance for each test, so the
     * router, this connection and the init block are per test.
     */
    private val api = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    init {
        masterPagado()
        Rt.guardarCfg(RouterConfig("Fibra", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZFIB"))
    }
    /**
     * The connection is closed before its router is stopped.
     */
    @AfterEach fun parar() { api.close(); router.parar(); Rt.olvidarRouters() }

    private fun lista(menu: String) = api.comando("$menu/print")
    private fun secreto() = lista("/ppp/secret").single()
    /**
     * This is the profile name guardarPlan derives from "Fibra 20": a "pz-fibra-" prefix, then the
     * name in lower case with spaces turned into dashes.
     */
    private val plan = "pz-fibra-fibra-20"
    /**
     * This is the date format the screen uses in its messages.
     */
    private fun dia(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    /** Servidor en la VLAN 10 de ether3 (el único puerto libre del router de prueba está en el puente), plan y cliente. */
    private fun montar(cliente: Boolean = true) {
        // crearVlan returns the new interface name, "pz-fibra-vlan10", and configurar turns the
        // server on over it.
        Fibra.configurar(api, Fibra.crearVlan(api, "ether3", 10), "10.20.0.0/16", "", "", false)
        Fibra.guardarPlan(api, "Fibra 20", 20.0, 10.0, 20.0)
        // The client's cut date is one month from today. The reactivation tests count from this
        // date.
        if (cliente) Fibra.guardarCliente(api, null, "juan.perez", "clave123", "Juan Pérez", "555 1234", plan,
            LocalDate.now().plusMonths(1), "HG8145", "Huawei", "")
    }

    /** La app abierta en Fibra (PPPoE), ya leída. */
    private fun fibra(f: Escena.() -> Unit) {
        sinCuentaDebug = true
        Nav.actual = Pantalla.Inicio
        Escena(alto = 1600) { App() }.use { e -> e.tocar("Fibra (PPPoE)"); e.esperar { "Servidor PPPoE" in it }; e.f() }
    }

    @Test
    fun `leer el estado, y los puertos con el motivo por el que no sirven`() = fibra {
        esperar { "El servidor PPPoE todavía no está prendido en este router." in it && "Todavía no hay clientes de fibra." in it }
        tocar("Prender servidor PPPoE")
        val t = esperar { "ether1" in it }
        // On screen, a port's reason sits two rows after its name.
        for ((p, motivo) in listOf("ether1" to "Es la entrada de internet (WAN)", "ether3" to "Está dentro del puente bridge",
                "bridge" to "Tiene el hotspot de las fichas")) assertEquals(motivo, t[t.indexOf(p) + 2], "$p: $t")
    }

    @Test
    fun `prender en la VLAN de la OLT con pagina de corte gastando un uso de la prueba, y cambiarlo sin pagina`() {
        // Removing masterUso_pppoe resets the count of uses. The stored trial allows 3 uses and
        // ends in 3 days.
        Sistema.ctx.getSharedPreferences("pinzona", android.content.Context.MODE_PRIVATE).edit().remove("masterUso_pppoe")
            .putString("masterPc", """{"master":{"activo":true,"motivo":"prueba","hasta":"${LocalDate.now().plusDays(3)}","usos_max":3}}""").apply()
        Master.cargarGuardado()
        fibra {
            // ultimo = true picks the last "ether3" on screen, the one in the port list.
            tocar("Prender servidor PPPoE"); pulsar("ether3", ultimo = true)
            escribir("VLAN de la OLT en ether3", "10"); pulsar("Crear VLAN")
            esperar { "Listo: VLAN pz-fibra-vlan10 para la OLT en ether3. Escógela en la lista." in it }
            pulsar("pz-fibra-vlan10", ultimo = true); escribir("Negocio", "Zona Net"); escribir("WhatsApp para pagar", "+52 555 123")
            pulsar("Prender")
            esperar { l -> "● Prendido en pz-fibra-vlan10" in l && l.any { it.startsWith("Red 10.20.0.0/16 · 0 clientes conectados de 0 · con página de corte") } }
            assertEquals("pz-fibra-vlan10" to "10.20.0.2-10.20.255.254", lista("/interface/pppoe-server/server").single()["interface"] to lista("/ip/pool").last()["ranges"])
            // The cut page carries the business name and a wa.me link built from the digits of the
            // WhatsApp number: "+52 555 123" becomes 52555123.
            assertTrue(lista("/file").single { it["name"] == "webproxy/error.html" }["contents"]!!.let { "Zona Net" in it && "wa.me/52555123" in it })
            // With the cut page on, the proxy listens on 8099. Turning the page off puts it back
            // on 8080.
            assertEquals("8099", lista("/ip/proxy").single()["port"])
            tocar("Cambiar puerto o red"); cambiar("Página de corte"); escribir("Red de los clientes", "10.30.0.0/24")
            pulsar("Prender")
            esperar { "Red 10.30.0.0/24 · 0 clientes conectados de 0 · corte automático cada hora" in it }
        }
        // Each press of "Prender" used one trial use, so 2 are spent.
        assertEquals(2, Master.estado!!.usos["pppoe"])
        assertTrue(lista("/ip/firewall/nat").none { it["comment"] == "PinZona: fibra página de corte" } && lista("/ip/proxy").single()["port"] == "8080")
    }

    @Test
    fun `un puerto ocupado y una red que choca dan su aviso sin prender nada`() {
        fibra {
            tocar("Prender servidor PPPoE"); pulsar("ether3", ultimo = true); pulsar("Prender")
            esperar { l -> l.any { it.endsWith("No se puede usar ether3: está dentro del puente bridge. Escoge otro puerto o crea una VLAN.") } }
            // The VLAN is created behind the screen's back, so Actualizar is needed before it
            // shows in the list.
            Fibra.crearVlan(api, "ether3", 10); tocar("Actualizar")
            tocar("Prender servidor PPPoE"); pulsar("pz-fibra-vlan10", ultimo = true); escribir("Red de los clientes", "192.168.0.0/16")
            pulsar("Prender")
            esperar { l -> l.any { it.endsWith("La red 192.168.0.0/16 choca con 192.168.88.1/24 (bridge). Escoge otra, por ejemplo 10.30.0.0/16.") } }
        }
        // After both warnings, neither the server nor the pool may exist.
        assertTrue(lista("/interface/pppoe-server/server").isEmpty() && lista("/ip/pool").none { it["name"] == Fibra.POOL })
    }

    @Test
    fun `apagar dejando los clientes, y apagar borrando todo`() {
        montar()
        fibra {
            esperar { "● Prendido en pz-fibra-vlan10" in it }
            tocar("Apagar"); pulsar("Apagar", ultimo = true)
            esperar { "Servidor PPPoE apagado. Los planes y los clientes quedan para cuando lo prendas." in it && "Juan Pérez" in it }
            assertTrue(lista("/interface/pppoe-server/server").isEmpty() && secreto()["profile"] == plan)
            // La IP de la sesión de un cliente conectado es de esa misma red: no choca al volver a prenderlo.
            api.agregar("/ip/address/add", mapOf("address" to "10.20.0.1/32", "interface" to "<pppoe-juan.perez>", "dynamic" to "true"))
            Fibra.configurar(api, "pz-fibra-vlan10", "10.20.0.0/16", "", "", false)
            tocar("Actualizar")
            esperar { "● Prendido en pz-fibra-vlan10" in it }
            tocar("Apagar"); cambiar("Borrar también los planes y los clientes"); pulsar("Apagar", ultimo = true)
            esperar { "Servidor PPPoE apagado. Se borraron los planes y los clientes." in it && "Todavía no hay clientes de fibra." in it }
        }
        // Removing everything also deletes the VLAN that montar created.
        assertTrue(lista("/ppp/secret").isEmpty() && lista("/ppp/profile").none { it["name"]!!.startsWith("pz-fibra") } && lista("/interface/vlan").isEmpty())
    }

    @Test
    fun `crear, cambiar y borrar un plan, que con clientes no se borra`() {
        fibra {
            tocar("Nuevo plan"); escribir("Nombre del plan", "Fibra 20"); escribir("Bajada (Mb)", "20"); escribir("Subida (Mb)", "10")
            escribir("Precio al mes", "25"); pulsar("Guardar")
            esperar { "Plan «Fibra 20» guardado." in it && "↓ 20 Mb ↑ 10 Mb · 25 $ al mes · 0 clientes" in it }
            tocar("Cambiar"); escribir("Bajada (Mb)", "30"); pulsar("Guardar")
            esperar { "↓ 30 Mb ↑ 10 Mb · 25 $ al mes · 0 clientes" in it }
            // rate-limit is upload/download, so the change to 30 Mb download gives "10M/30M".
            assertEquals("10M/30M", lista("/ppp/profile").single { it["name"] == plan }["rate-limit"])
            // tocarTras taps whatever comes right after "Cambiar" in the plan row.
            tocarTras("Cambiar")   // el basurero de la fila
            esperar { "Plan borrado." in it && "Crea tu primer plan (ej. Fibra 20 Megas, 20 $ al mes)." in it }
        }
        assertTrue(lista("/ppp/profile").none { it["name"] == plan })
        montar()
        // A plan still assigned to a client makes borrarPlan fail with this message, and the plan
        // is not removed.
        assertEquals("Ese plan tiene clientes. Pásalos a otro plan primero.", assertFailsWith<RouterOsError> { Fibra.borrarPlan(api, plan) }.message)
    }

    @Test
    fun `agregar un cliente con usuario sugerido y cambiar sus datos`() {
        montar(cliente = false)
        fibra {
            tocar("Nuevo cliente"); escribir("Nombre", "Ana Gómez"); escribir("Clave PPPoE", "clave123")
            escribir("MAC de la ONU", "aa-bb-cc-11-22-33"); pulsar("Guardar")
            esperar { "Cliente agregado: usuario ana.gomez, clave clave123." in it && "Ana Gómez" in it }
            // The user name is suggested from "Ana Gómez" as "ana.gomez". The MAC is saved in
            // upper case with colons.
            assertEquals(listOf("ana.gomez", plan, "AA:BB:CC:11:22:33"), secreto().let { s -> listOf(s["name"], s["profile"], s["caller-id"]) })
            tocarTras("Pagó"); tocar("Menú y datos extra"); escribir("Teléfono", "555 9999"); pulsar("Guardar")
            esperar { "Cliente «Ana Gómez» guardado." in it && "usuario ana.gomez · Fibra 20 · 555 9999" in it }
        }
        // The comment holds every field separated by "|". The cut date is written as yyyyMMdd, and
        // empty fields keep their key.
        assertEquals("PinZona: fibra|nombre=Ana Gómez|tel=555 9999|plan=$plan|corte=${LocalDate.now().plusMonths(1).format(DateTimeFormatter.BASIC_ISO_DATE)}|onu=|marca=",
            secreto()["comment"])
    }

    @Test
    fun `cortar, y reactivar por un mes y por varios`() {
        montar()
        val corte = LocalDate.now().plusMonths(1)
        fibra {
            tocarTras("Pagó"); tocar("Cortar servicio")
            esperar { "Juan Pérez quedó cortado. Le sale la página de corte." in it && "Cortado" in it }
            assertEquals(Fibra.CORTE, secreto()["profile"])
            pulsar("Pagó: reactivar")
            // Reactivating adds to the previous cut date, not to today: corte + 1 month. Paying 3
            // more months then gives corte + 4.
            esperar { "Listo: Juan Pérez tiene internet hasta el ${dia(corte.plusMonths(1))}." in it }
            assertEquals(plan, secreto()["profile"])
            tocarTras("Pagó"); tocar("Menú y datos extra"); pulsar("3 meses"); pulsar("Pagó 3 meses")
            esperar { "Listo: Juan Pérez tiene internet hasta el ${dia(corte.plusMonths(4))}." in it && "Paga el ${dia(corte.plusMonths(4))}" in it }
        }
    }

    @Test
    fun `desconectar a un cliente y borrarlo`() {
        montar()
        // Adds a fake active session so the client shows as connected.
        api.agregar("/ppp/active/add", mapOf("name" to "juan.perez", "service" to "pppoe", "address" to "10.20.0.5", "uptime" to "1h2m"))
        fibra {
            esperar { "Conectado · 10.20.0.5 · 1h2m" in it }
            tocarTras("Pagó"); tocar("Forzar reconexión")
            esperar { "Desconectado: vuelve a entrar solo en unos segundos." in it && "Desconectado" in it }
            assertTrue(lista("/ppp/active").isEmpty())
            tocarTras("Pagó"); tocar("Borrar cliente"); pulsar("Borrar", ultimo = true)
            esperar { "Cliente borrado." in it && "Todavía no hay clientes de fibra." in it }
        }
        assertTrue(lista("/ppp/secret").isEmpty())
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() = Rt.init(Sistema.ctx)
    }
}
