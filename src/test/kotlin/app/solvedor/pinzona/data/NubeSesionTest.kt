package app.solvedor.pinzona.data

import android.content.PrefsArchivo
import app.solvedor.pinzona.datosDePrueba
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** La sesión de la nube sobrevive a un reinicio: Nube.init la lee de prefs (token cifrado, cuenta, config). */
class NubeSesionTest {
    /**
     * Each test instance gets its own temp prefs file, apart from the app prefs.
     */
    private val p = PrefsArchivo(File(Files.createTempDirectory("prefs").toFile(), "pinzona.json"))

    // La cuenta de prueba es de una vendedora: borrarSesion vuelve al dueño y olvida los routers (Rt.init antes).
    @AfterEach fun salir() { Rt.init(app.solvedor.pinzona.Sistema.ctx); Nube.borrarSesion() }

    @Test
    fun laSesionGuardadaVuelveConInit() {
        datosDePrueba()
        // The token is stored encrypted with Caja.cifrar, so init must decrypt it back to "tk-7".
        p.edit().putString("nubeToken", Caja.cifrar("tk-7"))
            .putString("nubeCuenta", """{"id":7,"correo":"a@b.c","estado":{"nivel":"pro","plan":"negocio","max_routers":5},
                "vendedor":{"id":3,"nombre":"Ana","agregar":true,"hechos":4,"permisos":{"modulos":["ventas","planes"]}}}""")
            .putString("nubeConfig", """{"precio_mes":6,"soporte":{"winbox":true},"planes":[{"id":"pro","funciones":["a","b"]}]}""")
            .apply()
        Nube.init(p)
        assertTrue(Nube.conSesion)
        assertEquals("tk-7", Nube.tokenActual)
        val c = Nube.cuenta!!
        // max_routers 5 comes from estado; id 3 and hechos 4 come from vendedor.
        assertEquals(listOf(7, 5, 3, 4), listOf(c.id, c.estado.maxRouters, c.vendedor!!.id, c.vendedor!!.hechos))
        // Plan "negocio" sets esNegocio, and "planes" is among the allowed modules.
        assertTrue(c.estado.esNegocio && c.vendedor!!.agregar && c.vendedor!!.permisos.puede("planes"))
        // La primera carga sella _revisado y lo guarda, así el conteo de días sin revisar no se reinicia.
        assertEquals(c.estado.revisado, JSONObject(p.getString("nubeCuenta", null)!!).getLong("_revisado"))
        val cfg = Nube.config!!
        assertEquals(6.0, cfg.precioMes)
        assertEquals(true, cfg.soporteWinbox)
        assertEquals(listOf("a", "b"), cfg.planes.single().funciones)
    }
}
