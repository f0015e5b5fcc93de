/*
 * Holds PC-wide printer, cut, spacing, beep and theme settings as Compose observable state backed
 * by the private "pinzona" preferences. cargar() copies every stored key into the state, using the
 * same defaults the fields start with, so it should run once before the UI reads them. Each setter
 * changes the state first and then writes its key with apply(), which saves in the background. The
 * setters are the only way to change the fields from outside this object.
 */
package app.solvedor.pinzona.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.impresion.Imprimir
import app.solvedor.pinzona.ui.Tema

/** Ajustes globales de la PC: impresora predeterminada, tema y opciones de
 *  impresión. Se guardan en preferencias y se leen con cargar(). Estado
 *  observable para la UI. */
object AjustesPc {
    /**
     * This is a getter, so the preferences are fetched through Sistema.ctx on each use, and that
     * context must be set before cargar or any setter runs.
     */
    private val p get() = Sistema.ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    var impresora by mutableStateOf<String?>(null); private set
    var modo by mutableStateOf(Imprimir.Modo.TERMICA); private set
    var avance by mutableStateOf(4); private set
    /** Puerto COM de la impresora BT y su nombre mostrado. */
    var puertoBt by mutableStateOf<String?>(null); private set
    /** Corte al final. */
    var cortar by mutableStateOf(false); private set
    /** Corte entre cada tiqueta. */
    var cortarCada by mutableStateOf(false); private set
    var tipoCorte by mutableStateOf(0); private set
    var autoActualizar by mutableStateOf(true); private set
    /** Separación en mm (1–20). */
    var separacion by mutableStateOf(3); private set
    var nombreBt by mutableStateOf<String?>(null); private set
    /** Pitido (por defecto ON) y pitido de impresora (por defecto OFF). */
    var pitido by mutableStateOf(true); private set
    var pitidoImpresora by mutableStateOf(false); private set

    fun cargar() {
        impresora = p.getString("pcImpresora", null)
        // A stored name that is not an Imprimir.Modo makes valueOf throw, and runCatching then
        // falls back to TERMICA.
        modo = runCatching { Imprimir.Modo.valueOf(p.getString("pcModoImpresion", "TERMICA")!!) }
            .getOrElse { Imprimir.Modo.TERMICA }
        // The theme lives in Tema.modo, not in a field of this object.
        Tema.modo = p.getInt("pcTema", 0)
        avance = p.getInt("pcAvance", 4)
        tipoCorte = p.getInt("pcTipoCorte", 0)
        autoActualizar = p.getBoolean("pcAutoActualizar", true)
        separacion = p.getInt("pcSeparacion", 3)
        cortar = p.getBoolean("pcCortar", false)
        cortarCada = p.getBoolean("pcCortarCada", false)
        puertoBt = p.getString("pcPuertoBt", null)
        nombreBt = p.getString("pcNombreBt", null)
        pitido = p.getBoolean("pcPitido", true)
        pitidoImpresora = p.getBoolean("pcPitidoImp", false)
    }

    fun ponerPitido(v: Boolean) { pitido = v; p.edit().putBoolean("pcPitido", v).apply() }
    fun ponerPitidoImpresora(v: Boolean) {
        pitidoImpresora = v; p.edit().putBoolean("pcPitidoImp", v).apply()
    }

    fun ponerImpresora(n: String?, m: Imprimir.Modo) {
        impresora = n; modo = m
        // Printer and mode go into one edit, so both keys are saved together.
        p.edit().putString("pcImpresora", n).putString("pcModoImpresion", m.name).apply()
    }
    fun ponerBt(com: String?, nombre: String?) {
        puertoBt = com; nombreBt = nombre
        p.edit().putString("pcPuertoBt", com).putString("pcNombreBt", nombre).apply()
    }
    fun ponerCorte(alFinal: Boolean, cada: Boolean) {
        cortar = alFinal; cortarCada = cada
        p.edit().putBoolean("pcCortar", alFinal).putBoolean("pcCortarCada", cada).apply()
    }
    fun ponerSeparacion(mm: Int) {
        // Out-of-range input is clamped before it is saved and stored, so 0 becomes 1 and 25
        // becomes 20.
        separacion = mm.coerceIn(1, 20)
        p.edit().putInt("pcSeparacion", separacion).apply()
    }
    fun ponerAutoActualizar(v: Boolean) {
        autoActualizar = v; p.edit().putBoolean("pcAutoActualizar", v).apply()
    }
    fun ponerTipoCorte(t: Int) {
        // Unlike separacion, the cut type is stored without any range check.
        tipoCorte = t; p.edit().putInt("pcTipoCorte", t).apply()
    }
    fun ponerAvance(n: Int) { avance = n; p.edit().putInt("pcAvance", n).apply() }
    fun ponerTema(m: Int) { Tema.modo = m; p.edit().putInt("pcTema", m).apply() }
}
