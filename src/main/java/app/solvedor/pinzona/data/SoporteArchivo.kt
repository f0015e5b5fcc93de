/*
 * Downloads a support-chat photo or video into cache/soporte, naming it by message id. A non-empty
 * cached copy is returned without contacting the server.
 */
package app.solvedor.pinzona.data

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Baja (con caché) una foto o video del chat de soporte. */
suspend fun archivoSoporte(ctx: Context, m: Nube.MsgSoporte): File {
    val dir = File(ctx.cacheDir, "soporte").apply { mkdirs() }
    // "clip.mov" gives "mov". A name with no dot, or a null name, falls back to "mp4" for video
    // and "jpg" otherwise. take(5) caps the length.
    val ext = (m.nombre?.substringAfterLast('.', if (m.tipo == "video") "mp4" else "jpg")
        ?: (if (m.tipo == "video") "mp4" else "jpg")).take(5)
    val f = File(dir, "m${m.id}.$ext")
    if (f.exists() && f.length() > 0) return f
    val c = URL("https://api.example/api/?a=soporte_archivo&id=${m.id}").openConnection() as HttpURLConnection
    try {
        c.connectTimeout = 15000
        c.readTimeout = 120000
        c.setRequestProperty("X-PZ-Token", Nube.tokenActual)
        if (c.responseCode != 200) throw NubeError(tr("No se pudo bajar el archivo."))
        val tmp = File(dir, f.name + ".tmp")
        // The download goes to a .tmp file first, so an interrupted transfer never leaves a
        // partial file under the name the cache check accepts.
        c.inputStream.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
        tmp.renameTo(f)
        return f
    } finally {
        c.disconnect()
    }
}
