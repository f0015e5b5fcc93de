package app.solvedor.pinzona

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import app.solvedor.pinzona.ui.App
import app.solvedor.pinzona.ui.Nav
import app.solvedor.pinzona.ui.Pantalla
import java.io.File
import kotlinx.coroutines.runBlocking

/** Renderiza cada pantalla fuera de pantalla y guarda un PNG por pantalla.
 *  Se invoca con la propiedad `pz.capturas=<carpeta>`; antes refresca los
 *  datos del router y las tasas. `pz.solo` limita a una sola pantalla. */
object Capturas {
    fun hacer(dir: File) = runBlocking {
        dir.mkdirs()
        // Router data and rates are refreshed before any frame is drawn, so each image shows them
        // already loaded.
        app.solvedor.pinzona.data.Rt.refrescar()
        app.solvedor.pinzona.data.Tasas.actualizar()
        val ancho = 1240; val alto = 820
        // With pz.solo unset every screen is rendered; a name matching no entry renders none.
        for (pantalla in Pantalla.entries.filter {
            System.getProperty("pz.solo") == null || it.name == System.getProperty("pz.solo")
        }) {
            Nav.actual = pantalla
            val escena = ImageComposeScene(width = ancho, height = alto,
                density = Density(1f), content = { App() })
            // Varios renders con pausa antes de la captura final.
            repeat(10) { escena.render(it * 100_000_000L); Thread.sleep(250) }
            // The final frame at 2 s of scene time is the one saved; the !! fails if PNG encoding
            // returns null.
            val png = escena.render(2_000_000_000L).encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!.bytes
            // The ordinal prefix keeps the files sorted in enum order.
            File(dir, "${pantalla.ordinal}-${pantalla.name}.png").writeBytes(png)
            escena.close()
        }
        println("CAPTURAS OK en $dir · error del router: ${app.solvedor.pinzona.data.Rt.error}")
    }
}
