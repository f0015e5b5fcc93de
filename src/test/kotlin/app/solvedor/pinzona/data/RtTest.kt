package app.solvedor.pinzona.data

import app.solvedor.pinzona.arrancarApp
import app.solvedor.pinzona.mikrotik.RouterOsError
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.router.RouterFalso

/** Rt contra el router de prueba (stubs/router): lectura, errores, caché de sesiones y sincronización. */
class RtTest {
    /**
     * Each test starts its own fake router, stopped in parar.
     */
    private val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))
    private val cfg = RouterConfig("Prueba", "127.0.0.1", router.puerto, "admin", "pinzona123", serial = "HG1")

    @AfterEach fun parar() { router.parar(); Rt.olvidarRouters() }

    @Test
    fun `refrescar lee el router y deja un error legible si la clave es mala o el router se apaga`() = runBlocking {
        Rt.guardarCfg(cfg)
        Rt.refrescar()
        assertNull(Rt.error)
        assertEquals("ZonaWiFi-Centro", Rt.info?.identidad)
        val hora = Rt.planesVenta.single { it.nombre == "1 Hora" }
        // The "1 Hora" plan comes from PinZona and lasts 3600 seconds.
        assertEquals("PinZona" to 3600L, hora.origen to hora.segundos)
        assertEquals(EstadoReal.SIN_USAR, Rt.fichas.single { it.codigo == "482913" }.estado)
        assertEquals(EstadoReal.ACTIVA, Rt.vendidas.single { it.codigo == "730155" }.estado)

        Rt.guardarCfg(cfg.copy(clave = "mala"))
        Rt.refrescar()
        assertEquals("El usuario o la clave del router no son correctos.", Rt.error)

        Rt.guardarCfg(cfg)
        // With the router stopped the error starts with "El router", and cargando must be reset
        // even after the failure.
        router.parar()
        Rt.refrescar()
        assertTrue(Rt.error!!.startsWith("El router"), Rt.error)
        assertTrue(!Rt.cargando)
    }

    @Test
    fun `con reusa la sesion y la suelta cuando el router la cierra`() = runBlocking {
        // The block returns the api itself, so sameness shows whether the cached session was
        // reused.
        val a = Rt.con(cfg) { _, api -> api }
        assertSame(a, Rt.con(cfg) { _, api -> api })
        assertSame(a, Rt.sesiones[Rt.claveSesion(cfg)]?.api)
        // Al reiniciarse, el router corta la conexión: esa sesión sale de la caché.
        assertThrows<Exception> { runBlocking { Rt.con(cfg) { _, api -> api.comando("/system/reboot") } } }
        // A reboot closes the connection, so the session leaves the cache and the next call opens
        // a new one.
        assertTrue(Rt.claveSesion(cfg) !in Rt.sesiones)
        assertNotSame(a, Rt.con(cfg) { _, api -> api })
    }

    @Test
    fun `planSync quita, cambia tunel, sube y agrega`() {
        fun local(h: String, t: String = "") = RouterConfig(h, h, 8728, "u", "k", serial = "S$h", tunel = t)
        fun nube(h: String, t: String = "", u: String = "") =
            RouterNube(0, h, h, "", "", "S$h", "", tunel = t, usuario = u, clave = u, admin = "ad", claveAdmin = "ca")
        // Keys have the form "serial|host" and values hold the last synced tunnel.
        val sync = mapOf(Rt.claveSync("SA", "A") to "", Rt.claveSync("SB", "B") to "", Rt.claveSync("SE", "E") to "10.0.0.5")
        val locales = listOf(local("A"), local("B"), local("C"), local("E", "10.0.0.9"))
        val p = Rt.planSync(locales, listOf(nube("B", "10.0.0.2"), nube("D", u = "x"), nube("E", "10.0.0.5"), nube("F")), sync, vend = false)
        assertEquals(listOf("A"), p.quitar.map { it.host })            // borrado en la nube
        assertEquals(mapOf(local("B").id to "10.0.0.2"), p.tunel)      // cambió allá
        assertEquals(listOf("C", "E"), p.subir.map { it.host })        // nuevo aquí / cambió aquí
        assertEquals(listOf("D"), p.agregar.map { it.host })           // con clave y nunca visto
        assertEquals("ca", p.agregar.single().claveAdmin)
        assertEquals(setOf("SB|B", "SD|D", "SE|E"), p.sync.keys)

        // As a vendedor nothing is uploaded and the admin password is not copied.
        val v = Rt.planSync(locales, listOf(nube("D", u = "x")), emptyMap(), vend = true)
        assertTrue(v.subir.isEmpty())
        assertEquals("", v.agregar.single().claveAdmin)
    }

    @Test
    fun `mensaje da texto legible para rechazo, demora y trampa del router`() {
        assertTrue(Rt.mensaje(ConnectException("Connection refused")).contains("API"))
        assertTrue(Rt.mensaje(SocketTimeoutException("Read timed out")).contains("no contesta"))
        assertEquals("El usuario o la clave del router no son correctos.", Rt.mensaje(RouterOsError("invalid user name or password (6)")))
        assertEquals("El router dijo: no such command prefix", Rt.mensaje(RouterOsError("no such command prefix")))
        // An exception of no known kind and with no message gives an empty string.
        assertEquals("", Rt.mensaje(IllegalStateException()))
    }

    companion object {
        @JvmStatic @BeforeAll fun datos() {
            arrancarApp()
        }
    }
}
