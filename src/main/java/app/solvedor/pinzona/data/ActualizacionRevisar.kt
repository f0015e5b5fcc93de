package app.solvedor.pinzona.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun revisar(): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // `pz.actualizar` permite cambiar la dirección del JSON de versiones.
        val url = System.getProperty("pz.actualizar") ?: "https://updates.example/version-desktop.json"
        val c = URL("$url?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        if (c.responseCode != 200) return@runCatching
        val j = JSONObject(c.inputStream.bufferedReader().readText())
        val version = j.optInt("versionCode")
        val minima = j.optInt("minima", 0)
        // El enlace de esta plataforma; si falta, el de Mac Intel, y si no, el que ya había.
        val link = j.optString(Actualizacion.clave).ifBlank {
            if (Actualizacion.macIntel) j.optString("mac") else ""
        }.ifBlank { Actualizacion.enlace }
        // Lo último que publicó el sitio queda anotado aunque no sea más nuevo.
        Actualizacion.prefs.edit()
            .putInt("pcMinima", minima)
            .putString("pcNueva", j.optString("version"))
            .putString("pcNotas", j.optString("notas"))
            .putString("pcEnlace", link)
            .apply()
        Actualizacion.ultimoEnlace = link
        Actualizacion.ultimoCodigo = version
        withContext(Dispatchers.Main) {
            // Las novedades vienen como lista o, si no, como líneas de las notas.
            val novedades = j.optJSONArray("novedades")?.let { a -> List(a.length()) { a.getString(it) } }
                ?: j.optString("notas").lines().map { it.trim().removePrefix("•").trim() }
                    .filter(String::isNotBlank)
            // Solo se avisa si la publicada es más nueva; si no, se limpia el aviso.
            if (version > 40) {
                Actualizacion.version = j.optString("version")
                Actualizacion.notas = j.optString("notas")
                Actualizacion.novedades = novedades
                Actualizacion.enlace = link
            } else { Actualizacion.version = null; Actualizacion.notas = ""; Actualizacion.novedades = emptyList() }
            // Si la publicada es esta misma, sus novedades son las de lo instalado.
            if (version == 40) {
                Actualizacion.novedadesActual = novedades
                Actualizacion.prefs.edit().putString("pcNovedadesActual", novedades.joinToString("\n")).apply()
            }
            // El sitio puede hacerla obligatoria.
            Actualizacion.obligatoria = minima > 40
        }
    }
}
