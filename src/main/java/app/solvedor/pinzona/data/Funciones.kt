package app.solvedor.pinzona.data

import app.solvedor.pinzona.Sistema

import org.json.JSONObject

object Funciones {

    private val prefs get() =
        Sistema.ctx.getSharedPreferences("pinzona", 0)

    private val cfg: JSONObject get() = try {
        JSONObject(prefs.getString("nubeConfig", "{}")!!)
    } catch (_: Throwable) { JSONObject() }

    // ── HERRAMIENTAS DE PAGO (por config herramientas_pago / herramientas_dias_prueba) ──
    // El plazo de prueba lo fija la config (por defecto 7 días). Si el flag está
    // APAGADO (default), TODAS quedan gratis siempre.
    fun diasQuedan(): Int? {
        // With the flag off, null means no trial applies and permitidas is true.
        if (!cfg.optBoolean("herramientas_pago", false)) return null
        // PRO de verdad (suscripción O lanzamiento): acceso total, sin caducidad.
        val acc = Nube.cuenta?.estado
        // Either branch returns null whenever lanzamiento is true, or esPro is true, so any such
        // account skips the trial.
        if (acc?.esPro == true && acc.lanzamiento != true) return null
        if (acc?.lanzamiento == true) return null
        val dias = cfg.optInt("herramientas_dias_prueba", 7)
        // La prueba arranca la primera vez que se consulta.
        var t0 = prefs.getLong("pcPruebaHerramientas", 0L)
        if (t0 == 0L) {
            t0 = System.currentTimeMillis()
            prefs.edit().putLong("pcPruebaHerramientas", t0).apply()
        }
        // Whole days elapsed, rounded down: 7 days of trial with 2.5 days used leaves 5. A clock
        // set back before t0 yields more days, never an error.
        val usados = ((System.currentTimeMillis() - t0) / 86_400_000L).toInt()
        return (dias - usados).coerceAtLeast(0)
    }

    /** ¿Puede el usuario USAR las herramientas de pago? */
    val permitidas: Boolean get() = diasQuedan()?.let { it > 0 } ?: true
}
