package stubs.router

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Lectura y escritura del archivo de datos del router de prueba, con el orden de las claves
 * intacto (org.json no lo guarda): objetos → LinkedHashMap, listas → MutableList, lo demás tal cual.
 */
internal object Json {
    fun leer(texto: String): Any? = valor(JSONTokener(texto))

    private fun valor(t: JSONTokener): Any? = when (t.nextClean()) {
        '{' -> LinkedHashMap<String, Any?>().also { m ->
            if (t.nextClean() != '}') {
                t.back()
                do {
                    val k = t.nextValue().toString()
                    if (t.nextClean() != ':') throw t.syntaxError("falta ':'")
                    // A repeated key keeps its last value here, whereas org.json's JSONObject
                    // rejects duplicate keys.
                    m[k] = valor(t)
                } while (t.nextClean() == ',')
            }
        }
        '[' -> mutableListOf<Any?>().also { l ->
            if (t.nextClean() != ']') {
                t.back()
                do { l += valor(t) } while (t.nextClean() == ',')
            }
        }
        else -> { t.back(); t.nextValue().let { if (it == JSONObject.NULL) null else it } }
    }

    /** Escribe [v]; las filas (mapas de solo textos) van en una línea cada una. */
    fun escribir(v: Any?, sangria: String = ""): String = when (v) {
        is Map<*, *> -> if (v.values.all { it !is Map<*, *> && it !is List<*> })
            v.entries.joinToString(", ", "{", "}") { JSONObject.quote(it.key.toString()) + ": " + escribir(it.value) }
        else v.entries.joinToString(",\n", "{\n", "\n$sangria}") {
            "$sangria  " + JSONObject.quote(it.key.toString()) + ": " + escribir(it.value, "$sangria  ")
        }
        is List<*> -> if (v.all { it !is Map<*, *> && it !is List<*> }) v.joinToString(", ", "[", "]") { escribir(it) }
        else v.joinToString(",\n", "[\n", "\n$sangria]") { "$sangria  " + escribir(it, "$sangria  ") }
        is String -> JSONObject.quote(v)
        null -> "null"
        else -> v.toString()
    }
}
