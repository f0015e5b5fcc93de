package app.solvedor.pinzona.ui

import android.content.Context
import android.content.SharedPreferences

import app.solvedor.pinzona.mikrotik.PortalConfig
import app.solvedor.pinzona.mikrotik.PortalJson

import org.json.JSONObject

/** Persiste la [PortalConfig] como un objeto JSON en SharedPreferences. */
object PortalGuardado {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("pinzona", Context.MODE_PRIVATE)

    fun cargar(ctx: Context): PortalConfig =
        cargar(prefs(ctx))

    /** Devuelve la config guardada, o null si nunca se guardó. */
    fun guardado(p: SharedPreferences): PortalConfig? =
        if (p.contains(CLAVE)) cargar(p) else null

    fun cargar(p: SharedPreferences): PortalConfig {
        // If nothing is stored, the result is the default config.
        val raw = p.getString(CLAVE, null) ?: return PortalConfig()
        // Any parse or type error discards the whole stored object and returns defaults, not a
        // partial mix. The design is the one DisenoPortal keeps, in PortalJson's form.
        return runCatching { PortalJson.desdeJson(JSONObject(raw)) }.getOrDefault(PortalConfig())
    }

    fun guardar(ctx: Context, c: PortalConfig) {
        prefs(ctx).edit().putString(CLAVE, PortalJson.aJson(c).toString()).apply()
    }

    /** La misma clave que DisenoPortal: un solo lugar guarda el diseño. */
    private const val CLAVE = "portalPc"
}
