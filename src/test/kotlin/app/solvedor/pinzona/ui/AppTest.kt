package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.sinCuentaDebug
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * App draws the screen in Nav.actual next to the menu, and a menu entry changes Nav.actual.
 */
class AppTest {
    @Test
    fun muestraLaPantallaDeNavYElMenuLaCambia() {
        sinCuentaDebug = true  // sin sesión en la nube App sería la entrada
        Nav.actual = Pantalla.Doctor
        Escena { App() }.use { e ->
            val t = e.textos()
            // Doctor no sale en el menú: si su título está, es la pantalla de Nav.actual.
            assertTrue("Doctor PinZona" in t, "$t")
            assertTrue(listOf("General", "Hotspot", "WISP", "Técnico", "Cuenta").all { it in t }, "$t")
            // A menu entry switches the screen only through Nav.actual.
            e.tocar("Límite de velocidad")
            assertEquals(Pantalla.Velocidad, Nav.actual)
        }
    }
}
