package app.solvedor.pinzona.mikrotik

import app.solvedor.pinzona.data.AjustesPc
import java.awt.Toolkit

/** Avisa a la persona que terminó una ronda con el router (p. ej. homologar): la PC suena, si
 *  "Avisar al terminar" está puesto en Ajustes. */
internal object Avisar {
    fun finRonda() {
        // A failing beep is ignored, so ending a round never fails because of it.
        if (AjustesPc.pitido) runCatching { Toolkit.getDefaultToolkit().beep() }
    }
}
