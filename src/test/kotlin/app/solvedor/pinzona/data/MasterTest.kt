package app.solvedor.pinzona.data

import android.content.Context
import android.content.PrefsArchivo
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.conRevisionMaster
import app.solvedor.pinzona.datosDePrueba
import app.solvedor.pinzona.ui.BloqueoMaster
import app.solvedor.pinzona.ui.ChipMaster
import app.solvedor.pinzona.ui.TarjetaMaster
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.nube.NubeSuplente

/** PinZona Master contra la nube suplente, que siempre niega la licencia; y las reglas de Master.permitido. */
class MasterTest {
    /**
     * This is the same prefs file the app reads Master state from.
     */
    private val prefs get() = Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    /** Estado de Master puesto como la app lo lee al arrancar (prefs masterPc), solo en la prueba. */
    private fun guardado(activo: Boolean, motivo: String, hasta: LocalDate? = null) {
        prefs.edit().putString("masterPc", JSONObject().put("master", JSONObject().put("activo", activo)
            .put("motivo", motivo).put("hasta", hasta?.toString() ?: JSONObject.NULL)).toString()).apply()
        Master.cargarGuardado()
    }

    /**
     * Writes the account into a fresh temp prefs file so the app prefs are untouched;
     * vendedor=true adds a vendedor object.
     */
    private fun cuenta(vendedor: Boolean) = Nube.init(PrefsArchivo(File(Files.createTempDirectory("n").toFile(), "p.json")).apply {
        edit().putString("nubeCuenta", """{"id":7,"estado":{"nivel":"basica"}${if (vendedor) ""","vendedor":{"id":3,"nombre":"Ana"}""" else ""}}""").apply()
    })

    /** Nube suplente con una cuenta verificada y su sesión guardada en las prefs de la app. */
    private fun conCuenta(f: suspend (NubeSuplente) -> Unit) = runBlocking {
        val nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
        try {
            Nube.init(prefs)
            Nube.registro("Ana", "Cyber", "0414", "ana@correo.example", "clave123")
            // The verification code is the last 6 characters of the latest CORREO line in the stub
            // log.
            conRevisionMaster { Nube.verificar("ana@correo.example", nube.registro.last { "CORREO" in it }.takeLast(6)) }
            f(nube)
        } finally { nube.parar() }
    }

    @AfterEach fun limpiar() {
        prefs.edit().remove("masterPc").apply()
        // A leftover vendedor account makes Master.permitido true, which would leak into the next
        // test, so reset it to a plain account.
        if (Nube.cuenta?.vendedor != null) cuenta(false)
        Nube.borrarSesion(); Master.agotado = null
    }

    @Test
    fun `al arrancar se lee el estado, la negativa del servidor cierra y sin servidor vale lo guardado`() = conCuenta { nube ->
        Master.reiniciar()
        // Resetting Master and then Rt.init repeats the startup read of the stored state.
        Rt.init(Sistema.ctx)
        Escena(700, 400) { ChipMaster(); BloqueoMaster("respaldo") }.use { e ->
            val t = e.esperar { "Sin PinZona Master" in it }
            assertTrue("Respaldos es de PinZona Master" in t, "$t")
        }
        assertFalse(Master.permitido)
        assertTrue(Master.pcs.single().esta)
        // Once the stub is stopped no answer can come, so the negative state stored earlier must
        // still hold after the restart.
        nube.parar()
        Master.reiniciar()
        Rt.init(Sistema.ctx)
        assertFalse(Master.permitido)
    }

    @Test
    fun `la lista de computadoras quita una`() = conCuenta {
        // Registers a second PC straight on the server with the session token, so the list has two
        // entries before one is removed.
        val c = URL(Master.base + "master_pc").openConnection() as HttpURLConnection
        c.doOutput = true; c.setRequestProperty("X-PZ-Token", Nube.tokenActual)
        c.outputStream.use { it.write("""{"pc":"pcotra","nombre":"Otra PC"}""".toByteArray()) }
        assertEquals(200, c.responseCode)
        Master.revisar()
        assertEquals(2, Master.pcs.size)
        Escena(700, 700) { TarjetaMaster() }.use { e ->
            e.esperar { "Otra PC" in it }
            e.tocarTras("Otra PC")
            e.esperar { "Se quitó Otra PC." in it && "Otra PC" !in it }
        }
        // Only this computer remains after removing the other one.
        assertEquals(listOf(Master.idPc), Master.pcs.map { it.id })
    }

    @Test
    fun `el pago de Master queda pendiente y el uso de prueba se niega`() = conCuenta { nube ->
        val m = Master.reportarPago(true, "pago_movil", "123456", 8593.5, "", "")
        assertTrue("pendiente" in m, m)
        assertTrue(nube.registro.any { "master unico por pago_movil, queda pendiente" in it })
        // A trial with three days left is still denied for gastar; the denial text is also kept in
        // Master.agotado.
        guardado(true, "prueba", LocalDate.now().plusDays(3))
        val e = assertThrows<Master.SinMaster> { runBlocking { Master.gastar("winbox") } }
        assertEquals("Compra PinZona Master para seguir usando esta función.", e.message)
        assertEquals(e.message, Master.agotado)
    }

    @Test
    fun `permitido - vendedor, sin estado, prueba o mes vencidos, negado`() {
        cuenta(vendedor = false)
        Master.reiniciar()
        // With no stored state and a non-vendedor account, permitido is true.
        assertTrue(Master.permitido)
        val ayer = LocalDate.now().minusDays(1)
        guardado(true, "prueba", ayer); assertFalse(Master.permitido)
        guardado(true, "mes", ayer); assertFalse(Master.permitido)
        guardado(true, "mes", LocalDate.now().plusDays(1)); assertTrue(Master.permitido)
        // An inactive state is denied even without an end date.
        guardado(false, ""); assertFalse(Master.permitido)
        cuenta(vendedor = true); assertTrue(Master.permitido)
    }

    companion object {
        /**
         * Loads the test data once, before any test in this class runs.
         */
        init { datosDePrueba() }
    }
}
