package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.data.Frecuentes
import app.solvedor.pinzona.data.Mensuales
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Revendedores
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Vendedores
import app.solvedor.pinzona.impresion.Imprimir.Modo
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.sinCuentaDebug
import impresora.ImpresoraPrueba
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.router.RouterFalso

/** Clientes (desde el menú de App) contra el router de prueba: mensuales, revendedores y frecuentes. */
class PantallaClientesTest {
    private val router = RouterFalso.iniciar()
    /**
     * One API connection per test instance, closed in parar before the router stops.
     */
    private val api = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    private val hoy = LocalDate.now()

    /**
     * The reseller list and payments live in local prefs and outlast a test, so they are cleared
     * before each.
     */
    @BeforeEach fun limpiar() { Revendedores.guardar(emptyList()); Sistema.ctx.getSharedPreferences("pinzona", 0).edit().remove("revPagos").apply() }
    @AfterEach fun parar() { api.close(); router.parar(); Rt.olvidarRouters() }

    private fun usuarios(menu: String = "user") = api.comando("/ip/hotspot/$menu/print")
    private fun usuario(n: String) = usuarios().singleOrNull { it["name"] == n }
    /**
     * A monthly user is marked by a comment that starts with PZ-MES, with |-separated fields and
     * an ISO due date.
     */
    private fun mensual(u: String, vence: LocalDate) = api.agregar("/ip/hotspot/user/add", mapOf("name" to u, "password" to "clave1",
        "profile" to "1 Dia", "comment" to "PZ-MES|nombre=Ana|tel=+584121234567|vence=$vence|monto=20.00"))
    private fun impresora(): File = Files.createTempDirectory("imp").toFile().also {
        // A fresh folder per call, because impreso expects exactly one file in it; single() throws
        // otherwise.
        System.setProperty("impresora.carpeta", it.path); AjustesPc.ponerImpresora(ImpresoraPrueba.NOMBRE, Modo.TERMICA)
    }
    /**
     * Latin-1 maps every byte to one character, so printer bytes never fail to decode.
     */
    private fun impreso(dir: File) = dir.listFiles()!!.single().readText(Charsets.ISO_8859_1)

    /** La app abierta en Clientes, en [pestana], con el router de prueba. */
    private fun clientes(pestana: String, listo: (List<String>) -> Boolean, f: Escena.() -> Unit) {
        Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZCLIENTES"))
        Nav.actual = Pantalla.Inicio
        Escena(alto = 2000) { App() }.use { e -> e.tocar("Clientes"); e.tocar(pestana); e.esperar(cond = listo); e.f() }
    }
    private fun mensuales(f: Escena.() -> Unit) = clientes("Mensuales", { "default" in it }, f)
    private fun revendedores(f: Escena.() -> Unit) = clientes("Revendedores", { "Aún no tienes revendedores." in it || "Pedro" in it }, f)

    // ── Mensuales ──

    @Test
    fun `lista solo los mensuales, el que vence antes primero, con su estado`() {
        mensual("ana01", hoy.plusDays(5)); mensual("beto02", hoy.minusDays(2))
        mensuales {
            val t = esperar { "ana01" in it }
            // A user that is not monthly must not be listed.
            assertTrue("2 clientes mensuales" in t && "482913" !in t, "$t")
            val i = t.indexOf("beto02")
            // beto02, two days overdue, sorts before ana01. Each row is user, name, plan, date,
            // state, so t[i+9] is ana01's state.
            assertEquals(listOf("beto02", "Ana", "1 Dia", "${hoy.minusDays(2)}", "Vencido", "ana01"), t.subList(i, i + 6))
            assertEquals("Faltan 5 días", t[i + 9])
        }
    }

    @Test
    fun `agrega con el plan elegido, un campo vacio da el mensaje del codigo`() = mensuales {
        // Checks run in order: user, then password, then date. The date field starts filled, so it
        // must be emptied to hit its check.
        tocar("Agregar"); esperar { "El usuario lleva de 3 a 30 letras o números, sin espacios." in it }
        escribir("Usuario", "carla3"); tocar("Agregar"); esperar { "La clave debe tener mínimo 4." in it }
        escribir("Vence (AAAA-MM-DD)", ""); tocar("Agregar"); esperar { "Escribe la fecha de corte como AAAA-MM-DD." in it }
        escribir("Clave", "c4rla"); escribir("Nombre", "Carla"); escribir("Teléfono", "+58 414-111"); escribir("Monto al mes", "25")
        escribir("Vence (AAAA-MM-DD)", "2030-01-31"); tocar("Semana"); tocar("Agregar")
        esperar { "Agregué a carla3; vence el 2030-01-31." in it && "carla3" in it }
        val u = usuario("carla3")!!
        // The phone keeps only + and digits, "+58 414-111" → "+58414111". The amount gets two
        // decimals, 25 → 25.00.
        assertEquals(listOf("c4rla", "Semana", "PZ-MES|nombre=Carla|tel=+58414111|vence=2030-01-31|monto=25.00"),
            listOf(u["password"], u["profile"], u["comment"]))
    }

    @Test
    fun `cobra N meses y lo prende, vencido cuenta desde hoy`() {
        // Three days overdue and disabled. Paying 2 months counts from today, not from the old
        // date, and turns the user back on.
        mensual("ana01", hoy.minusDays(3)); api.comando("/ip/hotspot/user/set", mapOf(".id" to usuario("ana01")!![".id"]!!, "disabled" to "yes"))
        mensuales {
            // Matches the exact text, not a message that merely contains the name.
            tocar(esperar { "ana01" in it }.first { it == "ana01" }); escribir("Meses", "2"); tocar("Cobrar")
            esperar { "Pagó 2 meses: ana01 vence el ${hoy.plusMonths(2)}." in it }
            val u = usuario("ana01")!!
            assertEquals("false", u["disabled"]); assertTrue("|vence=${hoy.plusMonths(2)}|" in u["comment"]!!)
        }
    }

    @Test
    fun `corta a mano y le bota la sesion`() {
        mensual("ana01", hoy.plusDays(9))
        // An open session, so Cortar must also drop it from active.
        api.agregar("/ip/hotspot/active/add", mapOf("user" to "ana01", "mac-address" to "02:00:00:00:00:01"))
        mensuales {
            tocar(esperar { "ana01" in it }.first { it == "ana01" }); tocar("Cortar")
            esperar { "Corté a ana01." in it && "Cortado" in it }
            assertEquals("true", usuario("ana01")!!["disabled"]); assertTrue(usuarios("active").none { it["user"] == "ana01" })
        }
    }

    @Test
    fun `borra del router tras confirmar`() {
        mensual("ana01", hoy.plusDays(9))
        mensuales {
            tocar(esperar { "ana01" in it }.first { it == "ana01" }); tocar("Borrar"); tocar("Sí, borrar")
            esperar { "Borré a ana01." in it && "Aún no hay clientes mensuales en este router." in it }
            assertEquals(null, usuario("ana01"))
        }
    }

    @Test
    fun `revisar ya corta solo a los vencidos`() {
        // Due today is not cut; only the one due yesterday is.
        mensual("ana01", hoy); mensual("beto02", hoy.minusDays(1))
        mensuales {
            esperar { "ana01" in it }; tocar("Revisar ya"); esperar { "Corté a 1: beto02." in it }
            assertEquals(listOf("false", "true"), listOf(usuario("ana01")!!["disabled"], usuario("beto02")!!["disabled"]))
        }
    }

    @Test
    fun `la tarea diaria queda una sola vez con el guion`() = mensuales {
        // Tapped twice, yet exactly one scheduler entry must remain.
        repeat(2) { tocar("Tarea diaria"); esperar { "El router corta a los vencidos todos los días a las 00:10 (tarea pz-mensuales)." in it } }
        val t = api.comando("/system/scheduler/print").filter { it["name"] == Mensuales.TAREA }
        assertEquals(listOf(Mensuales.GUION to "00:10:00"), t.map { it["on-event"] to it["start-time"] })
    }

    @Test
    fun `el mensaje para cobrar`() {
        mensual("ana01", hoy)
        mensuales {
            tocar(esperar { "ana01" in it }.first { it == "ana01" })
            // Shows HOY when the due date is today, and the amount with a comma decimal, 20.00 →
            // 20,00.
            esperar { "Hola Ana, te escribe Prueba. Tu internet mensual vence HOY (20,00 $). Avísame cuando pagues para dejarte conectado. ¡Gracias!" in it }
        }
    }

    // ── Revendedores ──

    @Test
    fun `agrega un revendedor, sin nombre o repetido no`() = revendedores {
        tocar("Agregar"); esperar { "Escribe el nombre." in it }
        // The name is trimmed. The repeat check ignores case, so "pedro" matches "Pedro".
        escribir("Nombre", " Pedro "); escribir("Comisión %", "10"); tocar("Agregar"); esperar { "Agregué a Pedro." in it && "Pedro" in it }
        escribir("Nombre", "pedro"); tocar("Agregar"); esperar { "Ya está en la lista." in it }
        assertEquals(listOf(Revendedores.Rev("Pedro", "", 10.0)), Revendedores.lista())
    }

    @Test
    fun `quita un revendedor`() {
        Revendedores.agregar(Revendedores.Rev("Pedro", "", 0.0))
        revendedores { tocar("Quitar"); esperar { "Quité a Pedro." in it && "Aún no tienes revendedores." in it } }
        assertEquals(emptyList(), Revendedores.lista())
    }

    @Test
    fun `lote de N fichas a su nombre, impreso`() {
        Revendedores.agregar(Revendedores.Rev("Pedro", "", 0.0))
        val dir = impresora()
        revendedores {
            tocar("Lote"); esperar { "1 Dia" in it }; tocar("1 Dia"); escribir("Cuántas", "3"); tocar("Crear e imprimir")
            esperar { "Lote de 3 fichas para Pedro. Mandé 3 fichas a Impresora de prueba." in it }
            val suyas = usuarios().filter { "|vend=Rev. Pedro|" in it["comment"].orEmpty() }
            assertTrue(suyas.size == 3 && suyas.all { it["profile"] == "1 Dia" }, "$suyas")
            assertTrue(suyas.all { it["name"]!! in impreso(dir) })
            // After printing a batch, the seller goes back to the owner.
            assertEquals(Vendedores.DUENO, Rt.vendedor)
        }
    }

    @Test
    fun `anota un pago`() {
        Revendedores.agregar(Revendedores.Rev("Pedro", "", 0.0))
        revendedores {
            tocar("Pago"); escribir("Pago de Pedro", "15"); tocar("Anotar pago"); esperar { "Anoté 15,00 $ de Pedro." in it }
        }
        assertEquals(listOf("Pedro" to 15.0), Revendedores.pagos().map { it.nombre to it.monto })
    }

    @Test
    fun `la cuenta de cada revendedor`() {
        Revendedores.agregar(Revendedores.Rev("Pedro", "", 10.0)); Revendedores.pagar("Pedro", 1.0)
        // Three tickets at 2.0 each: two used (1h, 5m), one not (0s).
        listOf("1h", "5m", "0s").forEachIndexed { i, u -> api.agregar("/ip/hotspot/user/add", mapOf("name" to "70000$i", "profile" to "1 Dia",
            "uptime" to u, "comment" to "PZ|plan=1 Dia|usd=2.0|vend=Rev. Pedro|creada=2025-06-10 08:02")) }
        revendedores {
            val t = esperar { "2,60 $" in it }
            // Sold 2 × 2,00 = 4,00; commission 10 % = 0,40; paid 1,00; owed 4,00 − 0,40 − 1,00 =
            // 2,60.
            assertEquals(listOf("Pedro", "3", "2", "1", "4,00 $", "0,40 $", "1,00 $", "2,60 $"), t.subList(t.indexOf("Pedro"), t.indexOf("Pedro") + 8))
        }
    }

    // ── Frecuentes ──

    @Test
    fun `lista los frecuentes por MAC`() {
        // MACs match ignoring case. A repeated pair counts once, so this MAC has 2 purchases, 0
        // gifts, and today's date.
        Frecuentes.anotar(listOf("f1" to "aa:bb:cc:00:00:01", "f2" to "AA:BB:CC:00:00:01", "f2" to "AA:BB:CC:00:00:01"))
        clientes("Frecuentes", { "AA:BB:CC:00:00:01" in it }) {
            val t = textos(); val i = t.indexOf("AA:BB:CC:00:00:01")
            assertEquals(listOf("2", "0", "$hoy"), t.subList(i + 1, i + 4))
        }
    }

    @Test
    fun `regala una ficha al que le toca, impresa`() {
        val mac = "AA:BB:CC:00:00:02"
        // Five purchases from one MAC; with a gift every 5, one gift is due.
        Frecuentes.anotar((1..5).map { "r$it" to mac })
        val dir = impresora()
        try {
            clientes("Frecuentes", { mac in it }) {
                escribir("Regalo cada (compras)", "5"); tocar("1 Hora"); tocar("Regalar ficha")
                val cod = Regex("Ficha de regalo: (\\w+) \\(1 Hora\\)\\. Mandé 1 ficha a Impresora de prueba\\.")
                    .find(esperar { t -> t.any { it.startsWith("Ficha de regalo:") } }.joinToString("\n"))!!.groupValues[1]
                assertTrue("|vend=Regalo|" in usuario(cod)!!["comment"]!! && cod in impreso(dir))
                assertEquals(1, Frecuentes.lista().single { it.mac == mac }.regalos)
                assertTrue("Regalar ficha" !in textos())
            }
        } finally { Frecuentes.cada = 10 }
    }

    @Test
    fun `cada lectura del router anota la MAC de cada ficha en uso`() {
        // One router read must log this active session's MAC as one purchase.
        api.agregar("/ip/hotspot/active/add", mapOf("user" to "482913", "mac-address" to "02:00:00:00:00:0F"))
        clientes("Frecuentes", { "02:00:00:00:00:0F" in it }) {}
        assertEquals(1, Frecuentes.lista().single { it.mac == "02:00:00:00:00:0F" }.compras)
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
            sinCuentaDebug = true
            // No cloud session, so the screens work on local data only.
            Nube.borrarSesion()
        }
    }
}
