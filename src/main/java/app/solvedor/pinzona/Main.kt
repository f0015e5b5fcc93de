package app.solvedor.pinzona

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.solvedor.pinzona.ui.App
import java.awt.Dimension
import java.io.File
import kotlin.system.exitProcess

fun main() {
    // Must come before anything that prints, so startup output also reaches the log file.
    Bitacora.iniciar() // primero todo: registro.log y consola redirigida a archivo
    // Una sola instancia abierta; el modo capturas no la exige.
    if (System.getProperty("pz.capturas") == null && !UnaSola.tomar()) exitProcess(0)
    // DIRECT3D en Windows y METAL en el resto, salvo que ya venga fijado skiko.renderApi.
    System.setProperty(
        "skiko.renderApi",
        System.getProperty("skiko.renderApi") ?: if (Sistema.esWindows) "DIRECT3D" else "METAL",
    )
    // Data loading happens before the capture check, so images show the same loaded state as a
    // normal run.
    app.solvedor.pinzona.data.Rt.init(Sistema.ctx)
    app.solvedor.pinzona.data.AjustesPc.cargar()
    app.solvedor.pinzona.data.Tasas.cargar()
    app.solvedor.pinzona.ui.Tema.leerSistema()
    app.solvedor.pinzona.data.Actualizacion.cargarGuardado()
    app.solvedor.pinzona.data.Actividad.escuchar()
    // Capture mode returns here and never opens a window.
    System.getProperty("pz.capturas")?.let { Capturas.hacer(File(it)); return }
    // Las tasas se leen al abrir y cada 30 minutos (no en el modo capturas).
    app.solvedor.pinzona.data.Tasas.arrancar()
    val icono = useResource("icono.png") { BitmapPainter(loadImageBitmap(it)) }
    application {
        val estado = rememberWindowState(position = WindowPosition.PlatformDefault, size = DpSize(1240.dp, 820.dp))
        // Apagado explícito: se cierra la aplicación y se termina el proceso.
        Window(onCloseRequest = {
            Bitacora.anotar("Ventana cerrada")
            exitApplication()
            exitProcess(0)
        }, state = estado, title = "PinZona ${BuildConfig.VERSION_NAME} (b${BuildConfig.VERSION_CODE})", icon = icono) {
            // Set on every recomposition of the window content; 980×640 is below the 1240×820
            // starting size.
            window.minimumSize = Dimension(980, 640)
            // Trae la ventana al frente cuando UnaSola lo pide.
            UnaSola.mostrar = {
                estado.isMinimized = false
                window.isVisible = true
                window.toFront(); window.requestFocus()
                window.isAlwaysOnTop = true; window.isAlwaysOnTop = false
            }
            App()
        }
    }
    // Reached once application returns, ending threads that would otherwise keep the process
    // alive.
    exitProcess(0)
}
