package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.sinCuentaDebug
import android.content.PrefsArchivo
import app.solvedor.pinzona.data.Caja
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.instalador.Detectar
import app.solvedor.pinzona.instalador.Instalar
import app.solvedor.pinzona.mikrotik.RouterOsApi
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** "Configurar router" desde App, contra el router de prueba puesto como la red local (-Dpz.redLocal) en una 127.0.x.y. */
class ConfigurarTest {
    /**
     * Filled in while router is built; it has to be declared above router and read in init only
     * after router is created.
     */
    private var host = ""
    /**
     * Tries up to 40 random 127.0.x.y addresses (x, y in 2..254) until the stub binds port 8728;
     * if all 40 fail, firstNotNullOf throws.
     */
    private val router = generateSequence { "127.0.${(2..254).random()}.${(2..254).random()}" }.take(40).firstNotNullOf { h ->
        runCatching { RouterFalso.iniciar(8728, host = h, red = true) }.getOrNull()?.also { host = h }
    }

    init {
        // Makes the app take the stub's address as the local network.
        System.setProperty("pz.redLocal", host)
        // Every test starts with Master active; the one that needs the lock turns it off itself.
        master(true)
        Asis.reiniciar(); Asis.ip = host; Asis.usuario = "admin"; Asis.clave = "pinzona123"
        Nav.actual = Pantalla.Configurar
        sinCuentaDebug = true  // sin sesión en la nube App sería la entrada
    }

    /**
     * Restores Master and the flag, because preferences and globals outlive the test instance.
     */
    @AfterEach fun parar() { router.parar(); System.clearProperty("pz.redLocal"); master(true); sinCuentaDebug = false }

    /** El estado de PinZona Master como lo guarda la app (la licencia la da la nube; aquí solo la prueba). */
    private fun master(activo: Boolean) {
        // Writes the same JSON the app stores: motivo "permanente" when active and empty
        // otherwise.
        Sistema.ctx.getSharedPreferences("pinzona", 0).edit()
            .putString("masterPc", """{"master":{"activo":$activo,"motivo":"${if (activo) "permanente" else ""}"}}""").apply()
        Master.cargarGuardado()
    }

    /**
     * No port given, so this relies on the default 8728 the stub listens on.
     */
    private fun <T> api(f: (RouterOsApi) -> T) = RouterOsApi.conectar(host, "admin", "pinzona123").use(f)
    private fun escena() = Escena(1240, 4200) { App() }
    private fun List<String>.tiene(t: String) = any { t in it }

    private fun hastaElFormulario(e: Escena) { e.tocar("Conectar"); e.esperar { "Para qué es" in it } }

    private fun instalar(e: Escena, soporte: Boolean = false): List<String> {
        hastaElFormulario(e)
        // Sets the acknowledgement directly instead of through the form.
        Asis.entiendo = true
        // Los datos de soporte llegan de la nube después de abrir el formulario.
        e.esperar { "Configurar el router" in it && (!soporte || it.tiene("Usuario de soporte: pz-soporte")) }
        e.tocar("Configurar el router")
        // The whole install gets up to 90 s.
        return e.esperar(90_000) { it.tiene("¡Listo! El router quedó configurado") }
    }

    @Test
    fun `sin PinZona Master la pantalla muestra el candado`() {
        master(false)
        escena().use { e ->
            val t = e.textos()
            assertTrue("Configurar router es de PinZona Master" in t, "$t")
            assertFalse("Conectar" in t)
        }
    }

    @Test
    fun `desde Caja, buscar encuentra el router y tocarlo pone su IP`() {
        Asis.ip = ""; Nav.actual = Pantalla.Caja
        escena().use { e ->
            e.tocar("Configurar router")
            assertEquals(Pantalla.Configurar, Nav.actual)
            e.tocar("Buscar")
            val t = e.esperar { "ZonaWiFi-Centro" in it }
            assertTrue(t.tiene("$host · hAP ax^2 · 7.16.2 · 48:A9:8A:3C:51:10"), "$t")
            e.tocar("ZonaWiFi-Centro")
            assertEquals(host, Asis.ip)
        }
    }

    @Test
    fun `conectar con clave mala da su mensaje y con la buena llena el formulario`() {
        Asis.clave = "mala"
        escena().use { e ->
            e.tocar("Conectar")
            e.esperar { "El usuario o la clave del router no son correctos." in it }
            Asis.clave = "pinzona123"
            hastaElFormulario(e)
            val t = e.textos()
            for (x in listOf("hAP ax^2 · RouterOS 7.16.2", "¡Ojo! Este router YA está configurado: tiene 1 hotspot y 7 fichas.", "WiFi 5G",
                "Automático (DHCP)", "Google", "8.8.8.8,8.8.4.4", "Usuario de soporte: no se deja")) assertTrue(t.tiene(x), "falta $x en $t")
            val o = Asis.o
            assertEquals(listOf("WiFi 5G", "WiFi"), o.radios.map { it.ssid })
            // Generated options avoid networks 1 and 88, keep the free port's network apart from
            // the clients' and make both passwords 12 characters.
            assertTrue(o.redClientes !in setOf(1, 88) && o.redLibre != o.redClientes && o.claveAdmin.length == 12 && o.claveTecnico.length == 12)
            e.tocar("Ver las redes vecinas")
            e.esperar { it.tiene("Canal aconsejado: 149") && it.tiene("Canal aconsejado: 6") }
            // Changing Asis.o directly is enough for the form to show the new error.
            Asis.o = o.copy(dns = "8.8.8")
            e.esperar { "Los DNS deben ser IP válidas, hasta 4, separadas por coma." in it }
        }
    }

    @Test
    fun `un router en modo Home pasa a avanzado y se espera a que vuelva`() {
        // Turning the scheduler off puts the stub in Home mode.
        api { it.comando("/system/device-mode/set", mapOf("scheduler" to "false")) }
        escena().use { e ->
            e.tocar("Conectar")
            e.esperar { it.tiene("Este router está en modo Home") }
            e.tocar("Pasar a modo avanzado")
            val fin = System.currentTimeMillis() + 10_000
            // El router se reinicia al pasar: corta también estas consultas.
            while (runCatching { api { it.comando("/system/device-mode/print").first()["mode"] } }.getOrNull() != "advanced") {
                check(System.currentTimeMillis() < fin); Thread.sleep(100)
            }
            e.tocar("Ya lo reconecté")
            e.esperar { "Para qué es" in it }
            assertFalse(Asis.equipo!!.modoHome)
        }
    }

    @Test
    fun `aplicar deja el respaldo, el usuario de soporte, el portal y el guion en el router`() {
        // Una cuenta con sesión en la nube suplente, con los datos de soporte de este router (serie HE8091XK2PQ).
        val dir = Files.createTempDirectory("nube").toFile()
        // The stub keys sessions by the SHA-256 hex of the token, while the app keeps the token
        // encrypted with Caja.cifrar.
        val sha = MessageDigest.getInstance("SHA-256").digest("tk-1".toByteArray()).joinToString("") { "%02x".format(it) }
        File(dir, "datos.json").writeText("""{"cuentas":[{"id":1}],"sesiones":{"$sha":{"cuenta":1}},"routers":[{"cuenta":1,"serial":"HE8091XK2PQ",
            "soporte":{"usuario":"pz-soporte","grupo":"pz-soporte","politica":"read,api","direccion":"10.9.0.0/24","clave":"Soporte123"}}]}""")
        val nube = NubeSuplente.paraPruebas(dir)
        Nube.init(PrefsArchivo(File(dir, "p.json")).apply { edit().putString("nubeToken", Caja.cifrar("tk-1")).putString("nubeCuenta", "{\"id\":1}").apply() })
        try {
            escena().use { e ->
                val t = instalar(e, soporte = true)
                // The expected list includes a "✗ Configuración" line next to the ✓ lines.
                for (x in listOf("✓ Respaldo", "✓ Usuario de soporte", "✓ Portal de PinZona", "✓ Configuración enviada", "✗ Configuración",
                    "✓ Hotspot", "✓ Internet del router", "✓ Portal", "✓ Internet de los clientes")) assertTrue(x in t, "falta $x en $t")
            }
        } finally { Nube.borrarSesion(); nube.parar() }
        assertEquals("10.9.0.0/24", api { it.comando("/user/print", emptyMap(), listOf("name=pz-soporte")).single()["address"] })
        val red = Asis.o.redClientes
        val archivos = api { a -> a.comando("/file/print").map { it["name"].orEmpty() } }
        // The backup name ends in 8 digits, a dash and 4 digits.
        assertTrue(archivos.any { Regex("pz-antes-\\d{8}-\\d{4}\\.backup").matches(it) } && "pinzona-portal/login.html" in archivos, "$archivos")
        val guion = api { it.comando("/system/script/print", emptyMap(), listOf("name=pz-instalar")).single()["source"]!! }
        assertTrue("/ip address add address=192.168.$red.1/24 interface=bridge-hotspot" in guion && "html-directory=\"pinzona-portal\"" in guion)
        // Su intervalo de 3 s no se mira: el monitoreo del final reusa ese nombre para su tarea de arranque.
        assertEquals("PinZona Instalador", api { it.comando("/system/scheduler/print", emptyMap(), listOf("name=pz-arranque")).single()["comment"] })
        // A text copy is also kept on this PC under respaldos, named after the router's identity.
        assertTrue(File(Sistema.carpeta, "respaldos").listFiles()!!.any { it.name.startsWith("ZonaWiFi-Centro-pz-antes-") && it.readText().startsWith("# ") })
    }

    @Test
    fun `los extras del final quedan en el router y en la lista de resultados`() {
        // The extras are set before the scene is drawn, so the form starts with them.
        Asis.filtroAdultos = true; Asis.expansora = "ether4"
        escena().use { e ->
            val t = instalar(e)
            for (x in listOf("✓ Cada ficha entra desde un solo equipo (no compartir)", "✓ Filtro de páginas: adultos", "✓ Monitoreo del router instalado",
                "✓ Puerto ether4 marcado para la expansora TP-Link", "✓ Ficha técnica del router")) assertTrue(x in t, "falta $x en $t")
            assertTrue(t.tiene("Equipo: hAP ax^2 · RouterOS 7.16.2 (stable) · serie HE8091XK2PQ"), "$t")
        }
        assertTrue(Asis.archivoDatos!!.readText().startsWith("Ficha técnica · ZonaWiFi-Centro"))
        api { a ->
            assertTrue(a.comando("/ip/firewall/mangle/print").isNotEmpty())
            assertTrue(a.comando("/system/script/print").any { it["name"] == "pz-latido" })
            assertEquals("PinZona: expansora (TP-Link)", a.comando("/interface/ethernet/print").first { it["name"] == "ether4" }["comment"])
        }
    }

    @Test
    fun `la prueba de internet da el ping del router y la descarga de esta PC`() {
        val nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
        try {
            // Connects without the form and jumps to the LISTO step, so only the internet test
            // runs.
            val eq = runBlocking { Instalar(Sistema.ctx).conectar(host, "admin", "pinzona123") }
            Asis.equipo = eq; Asis.o = Detectar.opcionesIniciales(eq); Asis.claveFinal = "pinzona123"; Asis.paso = PasoAsistente.LISTO
            escena().use { e ->
                e.tocar("Probar internet")
                // Waits up to 20 s; the line must report 0 of 5 pings lost.
                e.esperar(20_000) { l -> l.any { Regex("Ping: \\d+ ms · perdidos 0 de 5 · Descarga: [0-9.]+ Mbps").matches(it) } }
            }
        } finally { nube.parar() }
    }
}
