package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.Mikroticket
import app.solvedor.pinzona.mikrotik.RouterOsApi
import app.solvedor.pinzona.mikrotik.ZonaHoraria
import app.solvedor.pinzona.sinCuentaDebug
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.router.Json
import stubs.router.RouterFalso

/** Pasarme a PinZona, desde Caja, contra el router de prueba sembrado con MikroTicket y Mikhmon. */
class PantallaMikroticketTest {
    /**
     * The merged seed, so the router holds both MikroTicket and Mikhmon data.
     */
    private val router = routerMikroticket()
    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }

    private fun api() = RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto)
    private fun RouterOsApi.filas(menu: String) = comando("$menu/print")
    private fun RouterOsApi.nombres(menu: String) = filas(menu).map { it["name"] }

    /** La app abierta en Caja → "Pasarme de MikroTicket", con el router revisado con la clave del admin. */
    private fun revisado(f: Escena.() -> Unit) {
        Rt.guardarCfg(RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "PZMKT"))
        sinCuentaDebug = true
        Nav.actual = Pantalla.Caja
        Escena(alto = 2200) { App() }.use { e ->
            e.tocar("Pasarme de MikroTicket")
            // A wrong password comes first, to check that the router's own error text is shown.
            e.escribir("Clave del router", "mala")
            e.tocar("Revisar mi router")
            e.esperar { l -> l.any { "invalid user name or password" in it } }
            e.escribir("Clave del router", "pinzona123")
            e.tocar("Revisar mi router")
            // Continues only once the review is listed and the earlier login error has cleared.
            e.esperar { l -> "Lo que hay en el router" in l && l.none { "invalid user" in it } }
            e.f()
        }
    }

    @Test
    fun `revisa con el admin planes, fichas, scripts, tareas y portal, y la clave mala da el mensaje del router`() = revisado {
        val t = textos()
        listOf("3 Horas, 2 Horas MH", "5 en total · 2 sin usar · 3 usadas · 0 conectadas",
            "mkt_sp_vence, mkt_sc_vence, mh2002", "Hotspot de MikroTicket \"mikroticket-hs1\"; el tuyo \"hotspot1\" está apagado",
        ).forEach { assertTrue(it in t, "$it en $t") }
    }

    @Test
    fun `guarda el respaldo y pasa planes, fichas, tareas y portal a PinZona`() = revisado {
        // Turning this on removes the used ficha mt1003. That gives "1 viejas borradas" and leaves
        // 4 of the 5 fichas.
        cambiar("Borrar las fichas usadas")
        ZonaHoraria.sugerida().let { tocar("${ZonaHoraria.nombre(it)} ($it)") }
        pulsar("Colombia (America/Bogota)", ultimo = true)
        // The zone list is closed once its other entries are gone.
        esperar { "Uruguay (America/Montevideo)" !in it }
        tocar("Guardar respaldo y pasarme")
        val t = esperar { "✓ Respaldo guardado en el router (pz-antes-de-mikroticket)" in it }
        assertTrue("✓ 4 fichas pasadas a PinZona (2 ya estaban vencidas y quedaron desactivadas) · 1 viejas borradas" in t && "Guardar respaldo y pasarme" !in t, "$t")
        api().use { a ->
            val perfil = a.filas("/ip/hotspot/user/profile").single { it["name"] == "3 Horas" }
            // 3 hours is 10800 s.
            assertTrue(perfil["on-login"]!!.startsWith("# PZ|v2|tipo=corrido|seg=10800|monto=1.5"), "$perfil")
            val u = a.filas("/ip/hotspot/user").associateBy { it["name"] }
            assertEquals("3 Horas", u["mt1001"]!!["profile"])
            assertTrue(u["mt1001"]!!["comment"]!!.let { it.startsWith("PZ|plan=3 Horas|") && "|vend=Ana|creada=2025-06-01 10:00|de=mikroticket" in it })
            // The Mikhmon ficha only had a date, so its creation time becomes 00:00.
            assertTrue("creada=2025-06-01 00:00|de=mikhmon" in u["mh2001"]!!["comment"]!!)
            assertEquals("true", u["mh2002"]!!["disabled"])
            assertTrue("mt1003" !in u && a.nombres("/ip/hotspot/user/profile").none { it!!.startsWith("profile_") })
            // Of the schedulers, only PinZona's own expiry task remains.
            assertEquals(listOf("pinzona-vence"), a.nombres("/system/scheduler"))
            assertEquals(listOf("mikhmon"), a.filas("/system/script").map { it["comment"] })
            // Sorted by name: hotspot1 ends up enabled and mikroticket-hs1 disabled.
            assertEquals(listOf("false", "true"), a.filas("/ip/hotspot").sortedBy { it["name"] }.map { it["disabled"] })
            val archivos = a.nombres("/file")
            assertTrue("pz-antes-de-mikroticket.backup" in archivos && "pz-antes-de-mikroticket.rsc" in archivos && "mkt_log.txt" !in archivos)
            assertEquals("America/Bogota", a.comando("/system/clock/print").single()["time-zone-name"])
        }
    }

    @Test
    fun `dejar como estaba carga el respaldo`() = revisado {
        api().use { a ->
            assertEquals("pz-antes-de-mikroticket.backup", Mikroticket(a).respaldar())
            // A task is removed after the backup, so "Dejar como estaba" has to restore it.
            a.comando("/system/scheduler/remove", mapOf(".id" to a.filas("/system/scheduler").first { it["name"] == "mkt_sc_vence" }[".id"]!!))
        }
        tocar("Dejar como estaba")
        esperar { l -> l.any { it.startsWith("✓ El router volvió a como estaba") } }
        // (la app abierta pudo dejar antes del respaldo su tarea pinzona-vence: no cuenta)
        api().use { assertTrue(it.nombres("/system/scheduler").containsAll(listOf("mkt_sc_vence", "mh2002"))) }
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }

        /** router.json con la siembra de stubs/router/mikroticket.json encima (misma fila por nombre: la reemplaza). */
        @Suppress("UNCHECKED_CAST")
        fun routerMikroticket(): RouterFalso {
            // Every menu named in mikroticket.json must already be in router.json. A missing one
            // is null, and the cast to MutableList fails.
            val base = Json.leer(File("stubs/router/router.json").readText()) as MutableMap<String, Any?>
            val menus = base["menus"] as MutableMap<String, Any?>
            ((Json.leer(File("stubs/router/mikroticket.json").readText()) as Map<*, *>)["menus"] as Map<*, *>).forEach { (k, v) ->
                val filas = menus[k] as MutableList<Any?>
                (v as List<*>).forEach { f -> filas.removeAll { (it as Map<*, *>)["name"] == (f as Map<*, *>)["name"] }; filas += f }
            }
            // The merged data is written to a temporary file, so router.json on disk is left
            // unchanged.
            return RouterFalso.iniciar(datos = Files.createTempFile("router", ".json").toFile().apply { writeText(Json.escribir(base)) })
        }
    }
}
