package app.solvedor.pinzona.ui

import androidx.compose.material3.Text
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Una pantalla hecha solo con el kit se dibuja; sin router, NecesitaRouter la corta con su aviso. */
class KitTest {
    @Test
    fun `pantalla del kit sin router y con router`() {
        // With no router, NecesitaRouter shows its notice and returns true, so the page stops
        // there.
        Rt.cfg = null
        Escena(900, 700) {
            Pagina {
                Titulo("Prueba del kit", "Solo piezas del kit") { Boton2("Actualizar", PzI.Reload) {} }
                Aviso("Todo en orden", Tipo.OK)
                Tarjeta { Fila("Una fila", "su detalle"); Divisor(); Interruptor("Avisar", "al terminar", true) {} }
                Opciones(listOf(1, 2), 1, { "Opción $it" }) {}
                if (NecesitaRouter()) return@Pagina
                Text("Lo del router")
            }
        }.use { e ->
            val sin = e.textos()
            for (t in listOf("Prueba del kit", "Actualizar", "Todo en orden", "su detalle", "Avisar", "Opción 2", "Primero conecta un router"))
                assertTrue(sin.any { t in it }, "falta «$t» en $sin")
            assertFalse("Lo del router" in sin)

            // The same scene must redraw once there is a config: the notice goes and the rest of
            // the page shows.
            Rt.cfg = RouterConfig("Casa", "127.0.0.1", 8728, "admin", "")
            val con = e.textos()
            assertTrue("Lo del router" in con, "con router: $con")
            assertFalse(con.any { "Primero conecta" in it })
        }
        // Cleared so later tests do not find this config.
        Rt.cfg = null
    }
}
