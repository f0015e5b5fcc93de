package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Filtro
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.masterPagado
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Filtro de páginas (desde el menú de App) contra el router de prueba. */
class PantallaFiltroTest {
    private val router = RouterFalso.iniciar()
    private val api = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    init {
        masterPagado()
        Rt.guardarCfg(RouterConfig("Filtro", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZFIL"))
    }
    @AfterEach fun parar() { api.close(); router.parar(); Rt.olvidarRouters() }

    /**
     * listOfNotNull turns a missing query into an empty list, so the whole menu is printed.
     */
    private fun lista(menu: String, q: String? = null) = api.comando("$menu/print", consulta = listOfNotNull(q))
    /**
     * Only comments starting with Filtro.NOTA count, so entries the router already had are left
     * out.
     */
    private fun notas(menu: String) = lista(menu).mapNotNull { it["comment"] }.filter { it.startsWith(Filtro.NOTA) }
    /**
     * This is a getter, so every read queries the router again.
     */
    private val perfil get() = lista("/ip/hotspot/profile", "name=hsprof1").single()

    /** La app abierta en Filtro de páginas, ya leído. */
    private fun filtro(f: Escena.() -> Unit) {
        sinCuentaDebug = true
        Nav.actual = Pantalla.Inicio
        Escena(alto = 1800) { App() }.use { e -> e.tocar("Filtro de páginas"); e.esperar { "Dejar libre" in it }; e.f() }
    }

    @Test
    fun `bloquear una pagina siempre - lista, reglas y DNS`() = filtro {
        escribir("Página a bloquear", "https://www.youtube.com/watch?v=1"); tocar("Bloquear")
        esperar { "youtube.com bloqueada siempre." in it && "youtube.com" in it && "Desbloquear" in it }
        assertEquals(listOf("youtube.com", "www.youtube.com"), lista("/ip/firewall/address-list", "list=pz-bloqueo").map { it["address"] })
        assertEquals(listOf("PinZona: filtro: bloqueo youtube.com", "PinZona: filtro: bloqueo youtube.com", "PinZona: filtro: lista de bloqueo"), notas("/ip/firewall/filter"))
        // The two rules match the exact host and every subdomain of it.
        assertEquals(listOf("youtube.com", "*.youtube.com"), lista("/ip/firewall/filter", "comment=PinZona: filtro: bloqueo youtube.com").map { it["tls-host"] })
        val d = lista("/ip/dns/static", "comment=PinZona: filtro: youtube.com").single()
        // DNS answers NXDOMAIN for the domain and all its subdomains.
        assertEquals(listOf("youtube.com", "NXDOMAIN", "true"), listOf(d["name"], d["type"], d["match-subdomain"]))
    }

    @Test
    fun `bloquear por horario - la hora vacia es la de siempre, en el mensaje tambien, y sin DNS`() = filtro {
        escribir("Página a bloquear", "youtube.com"); cambiar("Solo en un horario"); escribir("Hasta (hora 0-23)", "22")
        tocar("Bloquear")
        // The starting hour was left empty, so the default of 8 is used both in the rule and in
        // the message.
        esperar { "youtube.com bloqueada de 8 a 22." in it && "youtube.com  · horario 8h-22h,mon,tue,wed,thu,fri,sat,sun" in it }
        assertEquals(List(2) { "8h-22h,mon,tue,wed,thu,fri,sat,sun" }, lista("/ip/firewall/filter", "comment=PinZona: filtro: bloqueo youtube.com").map { it["time"] })
        // La lista de bloqueo rige siempre: fuera del horario la página no queda cortada por ella.
        assertEquals(listOf("true", "true"), lista("/ip/firewall/address-list", "list=pz-bloqueo").map { it["disabled"] })
        // A block that only holds during a schedule adds no DNS entry.
        assertTrue(notas("/ip/dns/static").isEmpty())
    }

    @Test
    fun `una categoria se prende con todas sus paginas y se apaga, tambien si una se bloqueo a mano`() = filtro {
        val redes = Filtro.categorias.getValue("redes").second
        val bloqueadas = { lista("/ip/firewall/address-list", "list=pz-bloqueo").mapNotNull { it["address"] }.toSet() }
        cambiar("Redes sociales")
        esperar { "Redes sociales: bloqueada." in it }
        assertEquals(redes.flatMap { listOf(it, "www.$it") }.toSet(), bloqueadas())
        cambiar("Redes sociales")
        esperar { "Redes sociales: desbloqueada." in it }
        assertTrue(bloqueadas().isEmpty())
        // instagram.com is blocked by hand here. Switching the category off must remove it as
        // well.
        escribir("Página a bloquear", "instagram.com"); tocar("Bloquear")
        esperar { "instagram.com bloqueada siempre." in it }
        cambiar("Redes sociales")
        esperar { "Redes sociales: desbloqueada." in it }
        assertTrue(bloqueadas().isEmpty() && notas("/ip/dns/static").isEmpty())
    }

    @Test
    fun `desbloquear quita la lista, la regla y el DNS`() {
        Filtro.bloquear(api, "youtube.com")
        filtro {
            tocar("Desbloquear")
            esperar { "youtube.com desbloqueada." in it && "Desbloquear" !in it }
        }
        assertTrue(lista("/ip/firewall/address-list").isEmpty() && notas("/ip/dns/static").isEmpty())
        assertEquals(listOf("PinZona: filtro: lista de bloqueo"), notas("/ip/firewall/filter"))
    }

    @Test
    fun `en RouterOS 6 el DNS del bloqueo es una regexp que atrapa la pagina`() {
        // The fake router now reports RouterOS 6, which makes the DNS entry a regexp.
        api.comando("/system/resource/set", mapOf("version" to "6.49.10 (long-term)"))
        Filtro.bloquear(api, "youtube.com")
        val r = lista("/ip/dns/static", "comment=PinZona: filtro: youtube.com").single()["regexp"]!!
        assertEquals(".*youtube\\.com$", r)
        // The dot is escaped and the end is anchored, so "youtubexcom" does not match.
        assertTrue(Regex(r).matches("www.youtube.com") && !Regex(r).matches("youtubexcom"))
    }

    @Test
    fun `dejar libre una pagina - walled garden y lista de libres`() = filtro {
        escribir("Página libre", "http://www.bancaribe.com.ve/personas"); tocar("Dejar libre")
        esperar { "bancaribe.com.ve libre sin ficha." in it && "Quitar" in it }
        // A single walled-garden entry with a leading "*" covers the domain and its subdomains.
        assertEquals("*bancaribe.com.ve" to "allow", lista("/ip/hotspot/walled-garden").single().let { it["dst-host"] to it["action"] })
        assertEquals(listOf("bancaribe.com.ve", "www.bancaribe.com.ve"), lista("/ip/hotspot/walled-garden/ip").map { it["dst-host"] })
        assertEquals(listOf("bancaribe.com.ve", "www.bancaribe.com.ve"), lista("/ip/firewall/address-list", "list=pz-libres").map { it["address"] })
    }

    @Test
    fun `los atajos de los bancos son cuatro y dejan libre el suyo`() = filtro {
        // There are exactly four bank shortcuts, and "pagomovil.bdv" is not one of them.
        assertTrue(listOf("bancodevenezuela.com", "bancamiga.com", "banesco.com", "mercantilbanco.com").all { it in textos() } && "pagomovil.bdv" !in textos())
        tocar("banesco.com")
        esperar { "banesco.com libre sin ficha." in it }
        assertEquals(listOf("*banesco.com"), lista("/ip/hotspot/walled-garden").map { it["dst-host"] })
    }

    @Test
    fun `quitar una pagina libre`() {
        Filtro.permitir(api, "banesco.com")
        filtro {
            tocar("Quitar")
            esperar { "banesco.com ya no está libre." in it && "Quitar" !in it }
        }
        assertTrue(listOf("/ip/hotspot/walled-garden", "/ip/hotspot/walled-garden/ip", "/ip/firewall/address-list").all { lista(it).isEmpty() })
    }

    @Test
    fun `prueba solo con paginas libres - minutos y espera en el perfil del hotspot, perfil de usuario y reglas`() = filtro {
        // 30 is the trial time the fake router's profile already has.
        assertTrue("30" in textos())   // el tiempo de prueba que ya tenía
        escribir("Minutos por cliente", "15"); tocar("Luego espera 12 h"); tocar("Activar por tiempo")
        esperar { "Listo: 15 minutos para las páginas libres y luego espera 12 horas." in it && "Guardar tiempo" in it && "Dejar ilimitado" in it }
        val p = perfil
        // Turning the trial on adds "trial" to login-by and sends trial users to the pz-prueba
        // profile.
        assertEquals(listOf("15m", "12h", "pz-prueba", "cookie,http-chap,http-pap,mac-cookie,trial"),
            listOf(p["trial-uptime-limit"], p["trial-uptime-reset"], p["trial-user-profile"], p["login-by"]))
        assertEquals("pz-prueba", lista("/ip/hotspot/user/profile", "name=pz-prueba").single()["address-list"])
        // take(2) checks that both rules sit at the top of the filter list.
        assertEquals(listOf("PinZona: filtro: prueba solo páginas libres", "PinZona: filtro: prueba corta lo demás"),
            lista("/ip/firewall/filter").take(2).map { it["comment"] })
    }

    @Test
    fun `dejar ilimitado devuelve el perfil de prueba default y quita las reglas`() {
        Filtro.pruebaSoloLibres(api, true, 10, 24)
        filtro {
            tocar("Dejar ilimitado")
            esperar { "Páginas libres sin límite de tiempo." in it && "Activar por tiempo" in it }
        }
        assertEquals("default", perfil["trial-user-profile"])
        assertTrue(notas("/ip/firewall/filter").isEmpty())
    }

    @Test
    fun `una pagina vacia da el mensaje del filtro y no toca el router`() = filtro {
        escribir("Página a bloquear", "https://"); tocar("Bloquear")
        esperar { "Escribe una página válida, por ejemplo facebook.com" in it }
        escribir("Página libre", "www."); tocar("Dejar libre")
        esperar { "Escribe una página válida, por ejemplo bancodevenezuela.com" in it }
        assertTrue(lista("/ip/firewall/address-list").isEmpty() && lista("/ip/hotspot/walled-garden").isEmpty())
    }

    @Test
    fun `en la prueba de Master cada cambio gasta un uso y al acabarse la pantalla queda cerrada`() {
        // The trial allows a single use and its counter is reset, so the first change spends it.
        Sistema.ctx.getSharedPreferences("pinzona", android.content.Context.MODE_PRIVATE).edit().remove("masterUso_filtro")
            .putString("masterPc", """{"master":{"activo":true,"motivo":"prueba","hasta":"${LocalDate.now().plusDays(3)}","usos_max":1}}""").apply()
        Master.cargarGuardado()
        filtro {
            tocar("banesco.com")
            esperar { "Filtro de páginas es de PinZona Master" in it }
        }
        assertEquals(1, Master.estado!!.usos["filtro"])
        // The change that used the last use is still applied on the router.
        assertEquals(1, lista("/ip/hotspot/walled-garden").size)
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() = Rt.init(Sistema.ctx)
    }
}
