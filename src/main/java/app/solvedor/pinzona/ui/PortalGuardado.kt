package app.solvedor.pinzona.ui

import android.content.Context
import android.content.SharedPreferences

import app.solvedor.pinzona.mikrotik.PortalConfig

import org.json.JSONObject

/** Persiste la [PortalConfig] como un objeto JSON en SharedPreferences. */
object PortalGuardado {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    fun cargar(ctx: Context): PortalConfig =
        cargar(prefs(ctx))

    /** Devuelve la config guardada, o null si nunca se guardó. */
    fun guardado(p: SharedPreferences): PortalConfig? =
        if (p.contains("portal")) cargar(p) else null

    fun cargar(p: SharedPreferences): PortalConfig {
        // If nothing is stored, the result is the default config.
        val raw = p.getString("portal", null) ?: return PortalConfig()
        // Any parse or type error discards the whole stored object and returns defaults, not a
        // partial mix.
        return runCatching {
            // Each missing key falls back to its own default, so JSON saved without newer keys
            // still loads.
            fun t(j: JSONObject, k: String, def: String): String =
                if (j.has(k)) j.getString(k) else def

            val j = JSONObject(raw)
            val d = PortalConfig()
            PortalConfig(
                negocio = t(j, "negocio", d.negocio), frase = t(j, "frase", d.frase),
                ayuda = t(j, "ayuda", d.ayuda),
                colorPrincipal = t(j, "c1", d.colorPrincipal), colorFondo = t(j, "fondo", d.colorFondo),
                colorAcento = t(j, "acento", d.colorAcento),
                // Un logo vacío equivale a no tener logo.
                logoBase64 = t(j, "logo", "").ifBlank { null },
                logoTipo = t(j, "logoTipo", d.logoTipo),
                pruebaGratis = if (j.has("prueba")) j.getBoolean("prueba") else d.pruebaGratis,
                hechoConPinZona = if (j.has("hecho")) j.getBoolean("hecho") else d.hechoConPinZona,
                entrada = t(j, "entrada", d.entrada),
            )
        }.getOrDefault(PortalConfig())
    }

    fun guardar(ctx: Context, c: PortalConfig) {
        // Keys must match those read in cargar. A null logo is written as "", which cargar turns
        // back into null. apply() writes asynchronously.
        prefs(ctx).edit().putString(
            "portal", JSONObject().put("negocio", c.negocio).put("frase", c.frase)
                .put("ayuda", c.ayuda).put("c1", c.colorPrincipal).put("fondo", c.colorFondo)
                .put("acento", c.colorAcento).put("logo", c.logoBase64 ?: "")
                .put("logoTipo", c.logoTipo).put("prueba", c.pruebaGratis)
                .put("hecho", c.hechoConPinZona).put("entrada", c.entrada).toString(),
        ).apply()
    }
}
