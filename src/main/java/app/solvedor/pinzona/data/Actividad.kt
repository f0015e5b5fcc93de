package app.solvedor.pinzona.data

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener

/**
 * Lleva la cuenta de cuándo se usó por última vez el teclado o el
 * ratón, escuchando los eventos de AWT por su cuenta.
 */
object Actividad {

    /**
     * Starts when the object is loaded, so before any event the idle time counts from that moment.
     */
    @Volatile
    var ultima: Long = System.currentTimeMillis()

    /** No siempre hay sesión gráfica; por eso puede fallar. */
    fun escuchar(): Result<Unit> = runCatching {
        // Only sees events delivered to this program's own windows, not activity elsewhere on the
        // machine.
        Toolkit.getDefaultToolkit().addAWTEventListener(
            AWTEventListener { ultima = System.currentTimeMillis() },
            AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or
                AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK,
        )
    }

    /** Minutos desde el último toque a la máquina. */
    val minutosQuieta: Long
        get() = (System.currentTimeMillis() - ultima) / 60_000
}
