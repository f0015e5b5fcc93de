package app.solvedor.pinzona.data

import java.util.Locale

import org.json.JSONObject

/**
 * Traducción por datos, no por id:NN. El texto en español ES la clave:
 * t("Vender") → "Sell". Faltó una cadena → se muestra en español.
 */
object Idioma {

    const val AUTO = "auto"

    /** El resto del código consulta esto para saber si el idioma activo
     *  es el inglés. */
    var ingles = false
        private set

    private var dic: Map<String, String> = emptyMap()

    /** "auto" | "es" | "en" — devuelve el código efectivo. */
    fun resolver(preferido: String?, telefono: Locale = Locale.getDefault()): String =
        when (preferido) { "es", "en" -> preferido!!; else ->
            if (telefono.language == "es") "es" else "en" }

    fun usar(codigo: String, json: String?) {
        ingles = codigo == "en"
        // Spanish, or a missing or unparsable dictionary, leaves it empty so t() returns the
        // Spanish key unchanged.
        dic = if (ingles && !json.isNullOrBlank()) try {
            JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
        } catch (_: Throwable) { emptyMap() } else emptyMap()
    }

    fun t(es: String): String {
        if (!ingles) return es
        return dic[es] ?: es
    }

    /** Con marcadores posicionales {0}, {1}: "{0} de {1} conectados" →
     *  "{0} of {1} connected". El orden lo decide cada idioma. */
    fun t(es: String, vararg a: Any): String {
        var out = t(es)
        // Placeholders are replaced after translation, so the translated text may reorder {0} and
        // {1}; a value containing "{1}" could itself be replaced on the next pass.
        a.forEachIndexed { i, v -> out = out.replace("{$i}", v.toString()) }
        return out
    }
}

/** Atajo global. */
fun tr(es: String): String = Idioma.t(es)
fun tr(es: String, vararg a: Any): String = Idioma.t(es, *a)
