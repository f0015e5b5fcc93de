package app.solvedor.pinzona.ui

import android.content.Context
import android.content.PrefsArchivo
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.datosDePrueba
import app.solvedor.pinzona.sinCuentaDebug
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Fmt
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Nube
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Herramientas del técnico (Caja), la calculadora y el aviso de la bandeja. */
class CajaTest {
    @Test
    fun `Caja abre su pantalla y sin Master las herramientas con candado dan el aviso`() {
        datosDePrueba()
        // A cloud account with id 7 and an empty estado, so the app has a session to work with.
        Nube.init(PrefsArchivo(File(Files.createTempDirectory("n").toFile(), "p.json")).apply { edit().putString("nubeCuenta", """{"id":7,"estado":{}}""").apply() })
        val p = Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)
        // An inactive Master, so the locked tools show the notice.
        p.edit().putString("masterPc", """{"master":{"activo":false,"motivo":""}}""").apply()
        // Master has to be reloaded after writing the preferences, or it keeps the old state.
        Master.cargarGuardado()
        Nav.actual = Pantalla.Caja
        sinCuentaDebug = true
        try {
            Escena { App() }.use { e ->
                val t = e.textos()
                assertTrue("Temperatura, voltaje, apagones y cómo se porta el internet de tu proveedor." in t, "$t")
                assertTrue(t.any { it.startsWith("Las herramientas con candado son de PinZona Master (30 $/mes") }, "$t")
                e.tocar("Doctor PinZona")
                // A locked tool opens a notice and does not change the screen.
                e.esperar { "\"Doctor PinZona\" es de PinZona Master" in it }
                e.tocar("Entendido")
                assertTrue(e.textos().none { "es de PinZona Master" in it })
                assertEquals(Pantalla.Caja, Nav.actual)
                // An unlocked tool navigates straight to its screen.
                e.tocar("Salud del router")
                assertEquals(Pantalla.Salud, Nav.actual)
            }
        } finally { p.edit().remove("masterPc").apply(); Nube.borrarSesion() }
    }

    @Test
    fun `una herramienta con acción deja su texto o su error`() = runBlocking {
        val msj = mutableStateOf<String?>(null)
        // The action's return value ends up in msj.
        ejecutarHerramienta(Herramienta("A", "", Icons.Default.Build, Color.Red, false, accion = { "Listo" }), msj)
        assertEquals("Listo", msj.value)
        // A thrown error's message goes into msj in the same way instead of escaping.
        ejecutarHerramienta(Herramienta("B", "", Icons.Default.Build, Color.Red, false, accion = { error("Sin router") }), msj)
        assertEquals("Sin router", msj.value)
    }

    @Test
    fun `la calculadora convierte con la tasa escogida y sin tasa da raya`() {
        // Only the manual rate is set, so Binance has no rate and shows a dash.
        Dinero.tasa = 40.0
        Escena(900, 400) { Calculadora() }.use { e ->
            e.tocar("Binance —")
            assertTrue("—" in e.textos())
            e.tocar("Mi tasa ${Fmt.num(40.0)}")
            e.esperar { Fmt.bs(40.0) in it }
        }
    }

    @Test
    fun `sin bandeja del sistema notificar no falla`() = assertTrue(notificar("PinZona", "Prueba").isSuccess)
}
