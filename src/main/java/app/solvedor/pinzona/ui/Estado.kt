/*
 * Holds the ticket settings (FichaConfig) as Compose state and persists them as one JSON string
 * under the "ficha" key of SharedPreferences. cargar must run first, because it supplies the
 * preferences and restores the saved config. Before that, assignments to ficha update only the
 * in-memory state, since guardar finds no prefs. Every assignment writes the whole config back.
 * The short JSON keys written by guardar must match those read in cargar, or that field silently
 * reverts to its default.
 */
package app.solvedor.pinzona.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.solvedor.pinzona.data.FichaConfig
import app.solvedor.pinzona.data.Moneda
import app.solvedor.pinzona.data.Papel
import app.solvedor.pinzona.data.Plantilla
import app.solvedor.pinzona.data.TamanoCodigo
import org.json.JSONObject

/**
 * Estado mínimo compartido entre pantallas, persistido con SharedPreferences para que
 * los ajustes de la ficha sobrevivan al cerrar la app.
 */
object Estado {
    /**
     * Stays null until cargar runs; while it is null, guardar skips saving without error.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Screens reading ficha observe this state and recompose when it changes; it starts with
     * FichaConfig defaults.
     */
    private val _ficha: MutableState<FichaConfig> = mutableStateOf(FichaConfig())
    /**
     * The setter replaces the state first, then serializes the full config at once.
     */
    var ficha: FichaConfig
        get() = _ficha.value
        set(v) { _ficha.value = v; guardar(v) }

    /**
     * prefs is stored before the early return, so saving works even when nothing was saved yet.
     */
    fun cargar(p: SharedPreferences) {
        prefs = p
        val s = p.getString("ficha", null) ?: return
        // If the string is not valid JSON or a value has the wrong type, the exception is
        // swallowed and _ficha keeps its previous value.
        runCatching {
            val j = JSONObject(s)
            val d = FichaConfig()
            // A missing key falls back to the default from a fresh FichaConfig, so older saved
            // data lacking newer fields still loads.
            fun b(k: String, def: Boolean) = if (j.has(k)) j.getBoolean(k) else def
            fun t(k: String, def: String) = if (j.has(k)) j.getString(k) else def
            // For enums, the inner runCatching turns an unknown stored name into that field's
            // default without discarding the other fields.
            _ficha.value = d.copy(
                plantilla = runCatching { Plantilla.valueOf(t("plantilla", d.plantilla.name)) }.getOrDefault(d.plantilla),
                papel = runCatching { Papel.valueOf(t("papel", d.papel.name)) }.getOrDefault(d.papel),
                titulo = t("titulo", d.titulo), subtitulo = t("subtitulo", d.subtitulo),
                redWifi = t("red", d.redWifi), mensaje = t("mensaje", d.mensaje), dns = t("dns", d.dns), telefono = t("telefono", d.telefono),
                tamanoCodigo = runCatching { TamanoCodigo.valueOf(t("tamano", d.tamanoCodigo.name)) }.getOrDefault(d.tamanoCodigo),
                moneda = runCatching { Moneda.valueOf(t("moneda", d.moneda.name)) }.getOrDefault(d.moneda),
                verLogo = b("vLogo", d.verLogo), verSubtitulo = b("vSub", d.verSubtitulo), verRed = b("vRed", d.verRed),
                verQr = b("vQr", d.verQr), verPlan = b("vPlan", d.verPlan), verPrecio = b("vPrecio", d.verPrecio),
                verVelocidad = b("vVel", d.verVelocidad), verVigencia = b("vVig", d.verVigencia), verInstrucciones = b("vIns", d.verInstrucciones),
                verFecha = b("vFecha", d.verFecha), verVendedor = b("vVend", d.verVendedor), verTelefono = b("vTel", d.verTelefono),
                verMensaje = b("vMsj", d.verMensaje), verNumero = b("vNum", d.verNumero), verDns = b("vDns", d.verDns), verMarca = b("vMarca", d.verMarca),
                pdfPorHoja = if (j.has("pdfHoja")) j.getInt("pdfHoja") else d.pdfPorHoja,
                avanceFinal = if (j.has("avance")) j.getInt("avance") else d.avanceFinal,
            )
        }
    }

    /**
     * Enums are stored by constant name, and flags use abbreviated keys; for example, verSubtitulo
     * is saved as "vSub".
     */
    private fun guardar(c: FichaConfig) {
        val j = JSONObject()
            .put("plantilla", c.plantilla.name).put("papel", c.papel.name)
            .put("titulo", c.titulo).put("subtitulo", c.subtitulo)
            .put("red", c.redWifi).put("mensaje", c.mensaje).put("dns", c.dns)
            .put("telefono", c.telefono)
            .put("tamano", c.tamanoCodigo.name).put("moneda", c.moneda.name)
            .put("vLogo", c.verLogo).put("vSub", c.verSubtitulo).put("vRed", c.verRed)
            .put("vQr", c.verQr).put("vPlan", c.verPlan).put("vPrecio", c.verPrecio)
            .put("vVel", c.verVelocidad).put("vVig", c.verVigencia).put("vIns", c.verInstrucciones)
            .put("vFecha", c.verFecha).put("vVend", c.verVendedor).put("vTel", c.verTelefono)
            .put("vMsj", c.verMensaje).put("vNum", c.verNumero).put("vDns", c.verDns)
            .put("vMarca", c.verMarca)
            .put("pdfHoja", c.pdfPorHoja).put("avance", c.avanceFinal)
        // apply does not report failure.
        prefs?.edit()?.putString("ficha", j.toString())?.apply()
    }
}
