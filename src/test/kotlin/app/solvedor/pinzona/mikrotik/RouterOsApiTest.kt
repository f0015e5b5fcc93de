package app.solvedor.pinzona.mikrotik

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.router.RouterFalso

/** La API y el FTP de la app contra el router de prueba (stubs/router). */
class RouterOsApiTest {
    private val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))

    @AfterEach fun parar() = router.parar()

    @Test
    fun `login, fichas en tanda, respaldo y portal por FTP`() {
        assertThrows<RouterOsError> { RouterOsApi.conectar("127.0.0.1", "admin", "mala", router.puerto) }
        RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use { api ->
            // Una tanda con .tag, como Hotspot.crearFichas: el código repetido falla solo.
            val r = api.varios(listOf("111111", "222222", "111111").map {
                "/ip/hotspot/user/add" to mapOf("name" to it, "profile" to "1 Hora", "password" to it)
            })
            assertEquals(listOf(true, true, false), r.map { it.isSuccess })
            val fila = api.comando("/ip/hotspot/user/print", consulta = listOf("name=222222")).single()
            assertEquals(r[1].getOrThrow(), fila[".id"])
            assertEquals("1 Hora", fila["profile"])

            api.comando("/system/backup/save", mapOf("name" to "prueba", "dont-encrypt" to "yes"))
            assertEquals(1, api.comando("/file/print", consulta = listOf("name=prueba.backup")).size)

            Portal(api, AccesoFtp("127.0.0.1", "admin", "pinzona123", router.puertoFtp)).copiarPorFtp(cfg = PortalConfig(negocio = "Zona Ana"))
            val login = api.comando("/file/print", consulta = listOf("name=pinzona-portal/login.html")).single()
            assertTrue(login["contents"].orEmpty().contains("Zona Ana"))
        }
    }
}
