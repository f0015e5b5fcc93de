/*
 * Holds settings in a concurrent in-memory map read once from a JSON file, and rewrites the whole
 * file on every editor commit. Editors buffer changes and apply them under the instance lock, the
 * same lock that guards the file write.
 */
package android.content

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PrefsArchivo(private val archivo: File) : SharedPreferences {
    /**
     * Any read or parse error is swallowed, so a missing or malformed file starts with an empty
     * map.
     */
    private val datos: MutableMap<String, Any?> = ConcurrentHashMap<String, Any?>().also { m ->
        runCatching {
            if (archivo.exists()) {
                val j = JSONObject(archivo.readText())
                val keys = j.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    m[k] = j.get(k)
                }
            }
        }
    }

    override fun getString(k: String, def: String?) = datos[k] as? String ?: def
    /**
     * Any stored Number is accepted, so a float saved as 1.5 reads back from getInt as 1.
     */
    override fun getInt(k: String, def: Int) = (datos[k] as? Number)?.toInt() ?: def
    override fun getLong(k: String, def: Long) = (datos[k] as? Number)?.toLong() ?: def
    override fun getFloat(k: String, def: Float) = (datos[k] as? Number)?.toFloat() ?: def
    override fun getBoolean(k: String, def: Boolean) = datos[k] as? Boolean ?: def
    override fun contains(k: String) = datos.containsKey(k)

    @Synchronized
    private fun guardar() {
        val j = JSONObject()
        for ((k, v) in datos) {
            j.put(k, v)
        }
        archivo.parentFile?.mkdirs()
        // Escribe a un temporal y lo renombra sobre el archivo final
        val tmp = File(archivo.parentFile, "${archivo.name}.tmp")
        tmp.writeText(j.toString(1))
        // If renaming over the old file fails, the old file is deleted and the rename tried once
        // more.
        if (!tmp.renameTo(archivo)) {
            archivo.delete(); tmp.renameTo(archivo)
        }
    }

    override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
        private val cambios = LinkedHashMap<String, Any?>()
        private val quitar = LinkedHashSet<String>()
        private var limpiar = false
        // A null string is recorded as a removal, so null never reaches the concurrent map, which
        // rejects null values.
        override fun putString(k: String, v: String?) = apply { if (v == null) quitar.add(k) else cambios[k] = v }
        override fun putInt(k: String, v: Int) = apply { cambios[k] = v }
        override fun putLong(k: String, v: Long) = apply { cambios[k] = v }
        override fun putFloat(k: String, v: Float) = apply { cambios[k] = v.toDouble() }
        override fun putBoolean(k: String, v: Boolean) = apply { cambios[k] = v }
        override fun remove(k: String) = apply { quitar.add(k) }
        override fun clear() = apply { limpiar = true }
        override fun apply() {
            commit()
        }

        override fun commit(): Boolean = synchronized(this@PrefsArchivo) {
            // Clear runs first, then removals, then puts, so remove("a") followed by putInt("a",
            // 1) leaves a = 1. Pending changes are not reset after commit.
            if (limpiar) datos.clear()
            quitar.forEach { datos.remove(it) }
            datos.putAll(cambios)
            // Returns false if the file write throws, though the map already holds the changes.
            runCatching { guardar(); true }.getOrDefault(false)
        }
    }
}
