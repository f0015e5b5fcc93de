package app.solvedor.pinzona.mikrotik

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.router.RouterFalso

/** La API, el Hotspot y el FTP de la app contra el router de prueba (stubs/router). */
class RouterOsApiTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own stub, stopped after it.
     */
    private val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))

    @AfterEach fun parar() = router.parar()

    @Test
    fun `login, fichas en tanda, respaldo y portal por FTP`() {
        // A wrong password fails at connect with RouterOsError, before any command runs.
        assertThrows<RouterOsError> { RouterOsApi.conectar("127.0.0.1", "admin", "mala", router.puerto) }
        RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use { api ->
            val h = Hotspot(api)
            assertEquals("hAP ax^2", h.info().modelo)
            // Una tanda con .tag: el código repetido falla solo, los demás quedan.
            val r = h.crearFichas(listOf("111111", "222222", "111111").map { h.datosFicha(it, "1 Hora", 60, "PZ|plan=1 Hora") })
            assertEquals(listOf(true, true, false), r.map { it.isSuccess })
            val ficha = h.usuarios().single { it.nombre == "222222" }
            // The id returned for a created ficha is the user's id, and a limit of 60 reads back
            // as "1h".
            assertEquals(r[1].getOrThrow() to "1h", ficha.id to ficha.limiteUso)

            // copiaSeguridad opens its own connection and returns the file name, which must exist
            // exactly once.
            val respaldo = Herramientas.copiaSeguridad("127.0.0.1", router.puerto, "admin", "pinzona123")
            assertEquals(1, api.comando("/file/print", consulta = listOf("name=$respaldo")).size)

            Portal(api, AccesoFtp("127.0.0.1", "admin", "pinzona123", router.puertoFtp)).copiarPorFtp(cfg = PortalConfig(negocio = "Zona Ana"))
            val login = api.comando("/file/print", consulta = listOf("name=pinzona-portal/login.html")).single()
            assertTrue(login["contents"].orEmpty().contains("Zona Ana"))
        }
    }
}
