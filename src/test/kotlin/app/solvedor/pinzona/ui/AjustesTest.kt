package app.solvedor.pinzona.ui

import android.content.Context
import app.solvedor.pinzona.Escena
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Actualizacion
import app.solvedor.pinzona.data.AjustesPc
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.Tasas
import app.solvedor.pinzona.data.Vendedores
import app.solvedor.pinzona.data.VersionesRos
import app.solvedor.pinzona.sinCuentaDebug
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.nube.NubeSuplente

/** Ajustes desde el arranque de la app (Rt.init como Main), contra la nube suplente (también fuente de tasas y versiones). */
class AjustesTest {
    companion object {
        /**
         * One cloud stub is shared by every test in the class, so plan and version changes have to
         * be undone by the test that makes them.
         */
        lateinit var nube: NubeSuplente
        @BeforeAll @JvmStatic fun antes() { nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile()) }
        /**
         * Logs out before stopping the stub, so no session points at a closed server.
         */
        @AfterAll @JvmStatic fun fin() { runBlocking { Nube.salir() }; nube.parar() }
    }

    private fun arrancar(): Context {
        // Lets the app run without a cloud session.
        sinCuentaDebug = true
        // Each start uses a fresh temp folder as Context, so saved settings never carry over from
        // another test.
        return Context(Files.createTempDirectory("pc").toFile()).also { Rt.init(it); Tasas.cargar() }
    }
    private fun ajustes(f: (Escena) -> Unit) = Escena(1240, 3400) { PantallaAjustes() }.use(f)

    @Test
    fun monedasPrincipalSegundaYLaOtra() {
        arrancar()
        ajustes { e ->
            e.tocar("Pesos colombianos")  // la primera fila es la moneda principal
            assertEquals(Divisa.COP, Dinero.principal)
            // "4.000" is read with the dot as a thousands separator, giving 4000.0; the message
            // writes it back as "4.000,00".
            e.escribir("Pesos colombianos: COP por 1 $", "4.000"); e.tocar("Guardar")
            e.esperar { "Tasa guardada: 4.000,00 COP por dólar." in it }
            assertEquals(4000.0, Dinero.tasaCop)
            // "Ninguna" clears the second currency to null.
            e.tocar("Ninguna"); assertEquals(null, Dinero.segunda)
            e.tocar("Otra moneda…"); e.esperar { "Escribe tu moneda abajo y toca «Guardar mi moneda»." in it }
            e.escribir("Nombre (ej. Euros)", "Euros"); e.escribir("Código", "eur"); e.tocar("Guardar mi moneda")
            // The code typed as "eur" is stored in upper case.
            assertEquals("EUR", Divisa.OTRA.codigo)
            e.tocar("Euros"); assertEquals(Divisa.OTRA, Dinero.principal)
            // 0.925 is kept in full; only the message rounds it to "0,93".
            e.escribir("Euros: EUR por 1 $", "0.925"); e.tocar("Guardar")  // un 0 delante no es de miles
            e.esperar { "Tasa guardada: 0,93 EUR por dólar." in it }
            assertEquals(0.925, Dinero.tasaOtra)
        }
    }

    @Test
    fun tasasDeLaRedConSuFechaYLaActiva() {
        arrancar()
        ajustes { e ->
            e.tocar("Actualizar ahora")
            // El BCV llega por su página (con el puente del certificado), no por el respaldo de dolarapi.com.
            val t = e.esperar { "286,45 Bs" in it && "341,70 Bs" in it && Tasas.fechaBcv in it }
            // The date of the rate has to end in the current year.
            assertTrue(Tasas.fechaBcv.endsWith(LocalDate.now().year.toString()), Tasas.fechaBcv)
            assertTrue("bcv.org.ve" in t && "Binance P2P" in t, "$t")
            // The rate is stored with four decimals and shown with two ("286,45 Bs").
            assertEquals(286.4523, Tasas.bcv)
            e.tocar("BCV (referencial)"); assertEquals(286.4523, Dinero.tasa)
        }
    }

    @Test
    fun miTasaManualConSuMensaje() {
        arrancar()
        ajustes { e ->
            e.tocar("Mi tasa (manual)")
            // Text that is not a number is rejected with an example, and nothing is saved.
            e.escribir("Mi tasa: Bs por 1 $", "abc"); e.tocar("Guardar tasa")
            e.esperar { "Escribe la tasa, por ejemplo 286,45." in it }
            // A comma works as the decimal mark: "300,50" saves 300.5.
            e.escribir("Mi tasa: Bs por 1 $", "300,50"); e.tocar("Guardar tasa")
            e.esperar { "Tasa guardada: 300,50 Bs por dólar." in it }
            assertEquals(300.5, Dinero.tasa)
        }
    }

    @Test
    fun vendedoresDeLaPcPinYModoVendedor() {
        // Logs out and resets Master so the vendors are the ones kept on this PC.
        arrancar(); runBlocking { Nube.salir() }; Master.reiniciar()
        ajustes { e ->
            e.escribir("Agregar vendedor", "Luis"); e.tocar("Agregar"); e.esperar { "Agregado." in it }
            e.tocar("Luis"); assertEquals("Luis", Rt.vendedor)
            e.escribir("PIN del dueño", "1234"); e.tocar("Guardar PIN")
            e.tocar("Pasar a modo vendedor"); e.esperar { "Modo vendedor: vende Luis." in it }
            // A wrong PIN leaves vendor mode on.
            e.escribir("PIN del dueño", "9999"); e.tocar("Salir del modo vendedor"); e.esperar { "Ese no es el PIN del dueño." in it }
            assertTrue(Vendedores.modoVendedor)
            e.escribir("PIN del dueño", "1234"); e.tocar("Salir del modo vendedor")
            // Leaving vendor mode puts the owner back as the current vendor.
            assertFalse(Vendedores.modoVendedor); assertEquals(Vendedores.DUENO, Rt.vendedor)
            e.tocar("Quitar"); e.esperar { "Se quitó Luis." in it }
            // After removing Luis only the owner remains in the list.
            assertEquals(listOf(Vendedores.DUENO), Vendedores.lista)
        }
    }

    @Test
    fun vendedoresConCuentaEnLaNube() {
        arrancar()
        runBlocking {
            Nube.registro("Ana", "Ana WiFi", "+58 4141234567", "vende@pz.test", "clave123")
            // The verification code is the last 6 characters of the mail line the stub records.
            Nube.verificar("vende@pz.test", nube.registro.last { it.startsWith("CORREO a vende@pz.test:") }.takeLast(6))
            Nube.guardarRouter("Casa", "127.0.0.1", "hAP", "7.16", "SER9", "Casa", 1)
        }
        nube.ponerPlan("negocio")  // la Básica no tiene vendedores
        ajustes { e ->
            e.tocar("Nuevo vendedor"); e.esperar { "Casa" in it }
            e.escribir("Nombre", "Luisa"); e.escribir("Usuario", "luisa"); e.escribir("Clave", "clave123")
            e.tocar("Ver todas las ventas"); e.tocar("Guardar vendedor")
            e.esperar { "Listo: Luisa entra con «luisa» y la clave que le pusiste." in it }
            val v = runBlocking { Nube.vendedores() }.first.single()
            // "Ver todas las ventas" adds "ventas_todas" to the base "ventas" module.
            assertEquals(setOf("ventas", "ventas_todas"), v.permisos.modulos)
            // A new vendor gets every router of the account.
            assertEquals(runBlocking { Nube.routers() }.map { it.id }, v.routers)
            e.esperar { "Editar" in it }; e.tocar("Editar"); e.escribir("Nombre", "Luisa P."); e.tocar("Guardar vendedor"); e.esperar { "Guardado." in it }
            e.tocar("Cerrar y suspender a todos"); e.esperar { "Luisa P. (suspendido)" in it }
            assertFalse(runBlocking { Nube.vendedores() }.first.single().activo)
            e.tocar("Borrar"); e.tocar("Sí, borrar"); e.esperar { "Todavía no hay vendedores con cuenta." in it }
            assertTrue(runBlocking { Nube.vendedores() }.first.isEmpty())
        }
        // Puts the plan back to "basica" and logs out, so other tests in the class start from the
        // Básica plan.
        nube.ponerPlan("basica"); runBlocking { Nube.salir() }
    }

    @Test
    fun temaClaroOscuroYElDelSistema() {
        arrancar()
        ajustes { e ->
            e.tocar("Oscuro"); assertTrue(Tema.oscuro)
            // Reloading the settings from disk keeps modo 2 for Oscuro; "Como el sistema" is 0.
            AjustesPc.cargar(); assertEquals(2, Tema.modo)  // quedó guardado
            e.tocar("Claro"); assertFalse(Tema.oscuro)
            e.tocar("Como el sistema"); assertEquals(0, Tema.modo)
        }
    }

    @Test
    fun versionNuevaAvisaEnAppYSeBajaEInstala() {
        // The version is set before arrancar because the check only runs at startup.
        nube.ponerVersion("0.1.12", 41)
        val ctx = arrancar()  // al arrancar se revisan la versión de la app y la última de RouterOS
        Nav.actual = Pantalla.Ajustes
        // Deletes the download and the marker from an earlier run, so the checks below cannot pass
        // on stale files.
        val bajado = File(System.getProperty("java.io.tmpdir"), "PinZona-0.1.12.exe").apply { delete() }
        File(Sistema.carpeta, "actualizado.txt").delete()
        // Se espera la revisión del arranque antes de dibujar: un cambio durante la primera composición de la
        // ImageComposeScene a veces no la invalida.
        val fin = System.currentTimeMillis() + 15_000
        // Waits up to 15 s; on timeout it carries on, and the waits in the scene fail instead.
        while (!(Actualizacion.hayNueva && VersionesRos.ultima(ctx, "7.16") != null) && System.currentTimeMillis() < fin) Thread.sleep(100)
        Escena { App() }.use { e ->
            e.esperar { "Hay una versión nueva de PinZona: 0.1.12" in it && "•  Versión 0.1.12 de la nube suplente" in it }
            e.tocar("Actualizar")
            e.esperar { File(Sistema.carpeta, "actualizado.txt").exists() }
        }
        // Aquí no hay instalador que correr (ni Windows ni Mac): queda bajado y se abriría con el sistema.
        assertTrue(bajado.readText().startsWith("Instalador de PinZona 0.1.12")); bajado.delete()
        assertEquals("7.19.4", VersionesRos.ultima(ctx, "7.16"))
        // Goes back to 0.1.11 so "Buscar actualización" finds nothing new and the shared stub is
        // left as it was.
        nube.ponerVersion("0.1.11", 40)
        ajustes { e -> e.tocar("Buscar actualización"); e.esperar { "Estás al día: no hay versión nueva." in it } }
    }
}
