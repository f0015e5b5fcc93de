package app.solvedor.pinzona.instalador

import app.solvedor.pinzona.ui.revisarOpciones
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** El guion de instalación por tipo de internet y las reglas del formulario del asistente. */
class GuionTest {
    /**
     * The router already uses 192.168.88.x (its own address and the 88 in this set), and the form
     * rule below rejects redClientes = 88.
     */
    private val e = Equipo("192.168.88.1", "admin", "Centro", "hAP ax^2", "7.16.2", true, listOf("ether1", "ether2", "ether3"),
        TipoWifi.WIFI, listOf(Radio("wifi1", Banda.B5, "5ghz-ax"), Radio("wifi2", Banda.B24, "2ghz-ax")), false, setOf(88), 0,
        emptyList(), emptyList())
    private val o = Opciones(radios = e.radios.map { OpcionRadio(it, true, "Zona") }, redClientes = 37, claveAdmin = "ClaveNueva1",
        puertoLibre = "ether3", redLibre = 40)

    /**
     * Each step is wrapped in :do … on-error, so a failing line logs "pz: fallo <paso>" and the
     * script goes on with the next step.
     */
    private fun parte(paso: String, linea: String) = ":do { $linea } on-error={ :log error \"pz: fallo $paso\" }"

    @Test
    fun `el guion arma internet por DHCP, PPPoE o IP fija`() {
        val dhcp = Guion.armar(e, o)
        assertTrue(dhcp.startsWith("# PinZona Instalador") && ":set pzInstalando \"si\"" in dhcp)
        for (l in listOf(
            parte("red de clientes", "/interface bridge port add bridge=bridge-hotspot interface=\"ether2\""),
            parte("red de clientes", "/ip address add address=192.168.37.1/24 interface=bridge-hotspot comment=\"PinZona: clientes\""),
            parte("internet", "/ip dhcp-client add interface=\"ether1\" use-peer-dns=no add-default-route=yes disabled=no comment=\"PinZona: internet\""),
            parte("dns", "/ip dns set servers=8.8.8.8,8.8.4.4 allow-remote-requests=yes"),
            parte("puerto libre", "/ip address add address=192.168.40.1/24 interface=\"ether3\" comment=\"PinZona: puerto libre\""),
            parte("blindaje", "/ip firewall filter add chain=input in-interface=\"ether1\" action=drop comment=\"PinZona: blindaje\""),
        )) assertTrue(l in dhcp, l)
        // Outside CASA mode the free port is never added to the clients' bridge.
        assertFalse("bridge port add bridge=bridge-hotspot interface=\"ether3\"" in dhcp)
        // En casa no hay puerto libre: ese puerto queda con los clientes.
        assertTrue(parte("red de clientes", "/interface bridge port add bridge=bridge-hotspot interface=\"ether3\"") in Guion.armar(e, o.copy(modo = Modo.CASA)))
        // Ties the admin password to the sixth line from the end, so adding or moving lines at the
        // tail of the script breaks this check.
        assertTrue(dhcp.trimEnd().lines().takeLast(6).first().contains("password=\"ClaveNueva1\""))

        // The PPPoE password carries a $ and a quote so the escaping is exercised, and an empty
        // dns is accepted here.
        val pppoe = Guion.armar(e, o.copy(internet = TipoInternet.PPPOE, pppoeUsuario = "juan", pppoeClave = "cl\$ve\"1", dns = ""))
        // $ and " are escaped with a backslash inside the quoted password: cl$ve"1 becomes
        // cl\$ve\"1.
        assertTrue(parte("internet", "/interface pppoe-client add name=pppoe-out1 interface=\"ether1\" user=\"juan\" password=\"cl\\\$ve\\\"1\" " +
            "add-default-route=yes use-peer-dns=yes disabled=no comment=\"PinZona: internet\"") in pppoe)
        assertTrue(parte("internet", "/interface list member add list=WAN interface=pppoe-out1") in pppoe)
        // With PPPoE the input drop rule goes on pppoe-out1, not on ether1, and no DHCP client is
        // added.
        assertTrue("in-interface=\"pppoe-out1\" action=drop" in pppoe && "dhcp-client add" !in pppoe)
        // An empty dns is written as servers="", which clears the list instead of leaving the old
        // servers.
        assertTrue(parte("dns", "/ip dns set servers=\"\" allow-remote-requests=yes") in pppoe)

        // mascara = 29 becomes the /29 suffix on the fixed IP.
        val fija = Guion.armar(e, o.copy(internet = TipoInternet.FIJA, ipFija = "200.1.2.3", mascara = 29, puertaEnlace = "200.1.2.1"))
        assertTrue(parte("internet", "/ip address add address=200.1.2.3/29 interface=\"ether1\" comment=\"PinZona: internet\"") in fija)
        assertTrue(parte("internet", "/ip route add dst-address=0.0.0.0/0 gateway=200.1.2.1 comment=\"PinZona: internet\"") in fija)
        assertTrue("dhcp-client add" !in fija && "pppoe-client add" !in fija)
    }

    @Test
    fun `las reglas del formulario dan su mensaje`() {
        // Blank lines in the MAC list are skipped, and both the colon and the dotted form are
        // accepted.
        assertNull(revisarOpciones(o, e, "AA:BB:CC:DD:EE:FF\n\naabb.ccdd.eeff", "58"))
        assertNull(revisarOpciones(o.copy(whatsapp = "0414 1234567"), e, "", "58"))
        // Each case changes a single field of the valid o, so the message names the one rule that
        // failed; a bad DNS and a fifth DNS give the same message.
        val casos = listOf(
            o.copy(internet = TipoInternet.FIJA, ipFija = "200.1.2", puertaEnlace = "200.1.2.1") to "La IP fija «200.1.2» no es una IP válida.",
            o.copy(internet = TipoInternet.FIJA, ipFija = "200.1.2.3", puertaEnlace = "300.1.2.1") to
                "La puerta de enlace «300.1.2.1» no es una IP válida.",
            o.copy(internet = TipoInternet.PPPOE) to "Escribe el usuario PPPoE que te dio el proveedor.",
            o.copy(dns = "8.8.8.8, 1.1.1") to "Los DNS deben ser IP válidas, hasta 4, separadas por coma.",
            o.copy(dns = "1.1.1.1,1.0.0.1,8.8.8.8,8.8.4.4,9.9.9.9") to "Los DNS deben ser IP válidas, hasta 4, separadas por coma.",
            o.copy(redClientes = 88) to "La red 192.168.88.x no sirve para los clientes: no existe o el router ya la usa.",
            o.copy(whatsapp = "12") to "El WhatsApp «12» no es un número válido.",
            o.copy(wifiConClave = true, wifiClave = "corta") to "La clave del WiFi necesita al menos 8 letras o números.",
        )
        for ((op, msj) in casos) assertEquals(msj, revisarOpciones(op, e, "", "58"))
        // One bad MAC among good ones fails the whole list, and the message quotes only the bad
        // entry.
        assertEquals("La MAC «AA:BB:CC:DD:EE» no es válida.", revisarOpciones(o, e, "AA:BB:CC:DD:EE:FF\nAA:BB:CC:DD:EE", "58"))
    }
}
