package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.masterPagado
import app.solvedor.pinzona.sinCuentaDebug
import app.solvedor.pinzona.data.Caja
import app.solvedor.pinzona.data.Respaldos
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.RouterOsApi
import java.io.File
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.json.JSONArray
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Respaldos (desde Caja) contra el router de prueba; las copias de la PC van a Descargas/respaldos/Respaldos. */
class PantallaRespaldosTest {
    /**
     * Runs once before any instance is built, because each instance's init already calls
     * Rt.guardarCfg.
     */
    companion object { @BeforeAll @JvmStatic fun antes() = Rt.init(Sistema.ctx) }
    private val router = RouterFalso.iniciar()
    private val n = "pz-respaldo-20250101-0900"
    init {
        // The property carries this router's FTP port. It is set per instance because each new
        // router has its own port.
        System.setProperty("pz.ftp", router.puertoFtp.toString())
        masterPagado()
        // Storing admin and claveAdmin lets backups run without a prompt. The first test blanks
        // claveAdmin to force one.
        Rt.guardarCfg(RouterConfig("Respaldos", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZRESP",
            admin = "admin", claveAdmin = "pinzona123"))
        // Starts each test with an empty PC folder, so listings and the single() lookups see only
        // that test's files.
        Respaldos.carpeta.deleteRecursively()
    }
    /**
     * Forgets stored routers so the next instance starts from its own config alone.
     */
    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }

    /**
     * Opens a fresh API session per call and closes it when f returns or throws.
     */
    private fun <T> api(f: (RouterOsApi) -> T) = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use(f)
    /**
     * Maps file name to contents, with missing contents as an empty string. A file with no name
     * throws.
     */
    private fun archivos() = api { a -> a.comando("/file/print").associate { it["name"]!! to it["contents"].orEmpty() } }
    private fun log() = api { a -> a.comando("/log/print").map { it["message"].orEmpty() } }

    /** Caja → Respaldos, en App. */
    private fun abrir(f: (Escena) -> Unit) {
        sinCuentaDebug = true
        Nav.actual = Pantalla.Caja
        // Waits for the PC-copies heading so f only runs once the screen has loaded.
        Escena(1240, 2000) { App() }.use { e -> e.tocar("Respaldos"); e.esperar { "Copias en esta PC" in it }; f(e) }
    }

    @Test
    fun `pide el usuario admin, con clave mala da el mensaje del router y la buena queda cifrada`() {
        // A blank admin password makes the screen ask for it.
        Rt.guardarCfg(Rt.cfg!!.copy(claveAdmin = ""))
        abrir { e ->
            e.tocar("Hacer respaldo ahora")
            e.escribir("Clave", "mala"); e.pulsar("Continuar")
            // The wrong password shows the router's own error text unchanged.
            e.esperar { "invalid user name or password (6)" in it }
            e.tocar("Hacer respaldo ahora")
            // Ticking the box stores the password. The asserts below expect it in plain form in
            // memory and encrypted in preferences.
            e.escribir("Clave", "pinzona123"); e.cambiar("Guardarla en PinZona (cifrada)"); e.pulsar("Continuar")
            e.esperar { l -> l.any { it.startsWith("Respaldo pz-respaldo-") } }
        }
        assertEquals("pinzona123", Rt.cfg!!.claveAdmin)
        // Index 0 is this router, because @AfterEach forgets routers between tests.
        val guardada = JSONArray(Sistema.ctx.getSharedPreferences("pinzona", 0).getString("routers", "[]"))
            .getJSONObject(0).getString("claveAdmin")
        assertNotEquals("pinzona123", guardada)
        assertEquals("pinzona123", Caja.descifrar(guardada))
    }

    @Test
    fun `hace un respaldo ahora y la copia rsc de la PC queda entera aunque tenga eñes`() {
        // Each ñ takes two bytes in UTF-8, so the export's byte length and character length
        // differ. The PC copy must still match exactly.
        api { it.comando("/system/identity/set", mapOf("name" to "Señal" + "ñ".repeat(80))) }
        abrir { e ->
            e.tocar("Hacer respaldo ahora")
            val m = e.esperar { l -> l.any { it.startsWith("Respaldo pz-respaldo-") } }.first { it.startsWith("Respaldo pz-") }
            assertTrue(m.endsWith(".rsc."), m)
        }
        val a = archivos()
        // The backup and its .rsc export share one base name. single fails if the router holds two
        // PinZona backups.
        val b = a.keys.single { it.startsWith("pz-respaldo-") && it.endsWith(".backup") }.removeSuffix(".backup")
        assertEquals(a["$b.rsc"], File(Respaldos.carpeta, "$b.rsc").readText())
    }

    @Test
    fun `lista los respaldos y exports de PinZona en el router, y solo el backup se restaura`() {
        // "otro" lacks the pz-respaldo- prefix and must stay unlisted. Of the two listed files,
        // only the .backup offers Restaurar.
        api { it.comando("/system/backup/save", mapOf("name" to n)); it.comando("/export", mapOf("file" to n)); it.comando("/system/backup/save", mapOf("name" to "otro")) }
        abrir { e ->
            val l = e.esperar { "$n.rsc" in it }
            assertTrue("$n.backup" in l && "otro.backup" !in l, "$l")
            assertEquals(1, l.count { it == "Restaurar" })
        }
    }

    @Test
    fun `lista las copias de la PC y solo un rsc se restaura desde ahí`() {
        File(Respaldos.carpeta, "$n.rsc").writeText("/system identity set name=x\n")
        // 2048 bytes / 1024 = 2.0, shown as "2,0 KB" with a decimal comma.
        File(Respaldos.carpeta, "$n.backup").writeBytes(ByteArray(2048))
        abrir { e ->
            val l = e.esperar { "$n.rsc" in it }
            assertTrue("$n.backup" in l && l.any { it.startsWith("2,0 KB · ") }, "$l")
            assertEquals(1, l.count { it == "Restaurar" })
        }
    }

    @Test
    fun `trae a la PC una copia real del backup del router`() {
        abrir { e ->
            e.tocar("Traer una copia del router (recomendado)")
            e.esperar { l -> l.any { "copiado a la PC" in it } }
        }
        // The only .backup on the router is the one the screen just made.
        val (nombre, datos) = archivos().entries.single { it.key.endsWith(".backup") }
        assertContentEquals(datos.toByteArray(), File(Respaldos.carpeta, nombre).readBytes())
    }

    @Test
    fun `restaura un backup del router tras confirmar y el router se reinicia`() {
        // The identity changes after the save, so getting the original name back proves the
        // restore.
        api { it.comando("/system/backup/save", mapOf("name" to n)); it.comando("/system/identity/set", mapOf("name" to "Cambiado")) }
        abrir { e ->
            e.esperar { "$n.backup" in it }
            e.tocar("Restaurar")
            e.esperar { "¿Restaurar $n.backup?" in it }
            // ultimo picks the dialog's button, because the file row also says Restaurar.
            e.pulsar("Restaurar", ultimo = true)
            e.esperar { l -> l.any { it.startsWith("El router está cargando $n.backup") } }
        }
        assertEquals("ZonaWiFi-Centro", api { it.comando("/system/identity/print").first()["name"] })
        assertEquals(2, log().count { it == "router rebooted" })
    }

    @Test
    fun `restaura un rsc de la PC con dos confirmaciones`() {
        val rsc = File(Respaldos.carpeta, "$n.rsc").apply { writeText("# respaldo\n/system identity set name=Restaurado\n/ip dns set servers=1.1.1.1\n") }
        abrir { e ->
            e.esperar { rsc.name in it }
            e.tocar("Restaurar")
            e.pulsar("Sí, continuar")
            e.esperar { "Última confirmación" in it }
            e.pulsar("Restaurar ahora")
            e.esperar { l -> l.any { it.startsWith("El router se está reiniciando con el respaldo ${rsc.name}") } }
        }
        // The PC file is uploaded under the fixed name pz-restaurar.rsc and run after a
        // configuration reset.
        assertEquals(rsc.readText(), archivos()["pz-restaurar.rsc"])
        assertTrue("configuration reset, run-after-reset=pz-restaurar.rsc" in log())
    }

    @Test
    fun `abrir la carpeta sin escritorio dice dónde están las copias`() = abrir { e ->
        e.tocar("Abrir la carpeta")
        // Without a desktop the screen falls back to printing the path.
        e.esperar { "Las copias están en ${Respaldos.carpeta.absolutePath}; ábrela con tu explorador de archivos." in it }
    }

    @Test
    fun `el respaldo semanal corre al arrancar si la clave del admin está guardada`() {
        // Removing pcRespaldo_<id> makes the weekly backup look due, and a second Rt.init starts
        // it.
        Sistema.ctx.getSharedPreferences("pinzona", 0).edit().remove("pcRespaldo_${Rt.cfg!!.id}").apply()
        Rt.init(Sistema.ctx)
        // Polls every 200 ms for up to 20 s. On timeout, check throws IllegalStateException.
        val fin = System.currentTimeMillis() + 20_000
        while (Respaldos.enPc().none { it.name.endsWith(".rsc") }) { check(System.currentTimeMillis() < fin); Thread.sleep(200) }
        assertTrue(archivos().keys.any { it.startsWith("pz-respaldo-") && it.endsWith(".backup") })
    }
}
