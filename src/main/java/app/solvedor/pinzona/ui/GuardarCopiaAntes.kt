/*
 * Saves a backup and an export named pz-antes-balanceo on the router. It reads the export's text
 * back through /file/print and writes it to a timestamped .rsc file in Sistema.descargas/routers,
 * then records the path in b.pasos. Backup and export failures are ignored. If no file matches, it
 * returns without writing anything.
 */
package app.solvedor.pinzona.ui

import app.solvedor.pinzona.Sistema
import java.io.File

/** Guarda la configuración tal como estaba antes del balanceo. */
suspend fun guardarCopiaAntes(b: Bal) = b.api().use { a ->
    val nombre = "pz-antes-balanceo"
    // A failed backup does not stop the export.
    runCatching { a.comando("/system/backup/save", mapOf("name" to nombre, "dont-encrypt" to "yes")) }
    // Si el router no acepta "show-sensitive", se exporta sin esa opción
    if (runCatching { a.comando("/export", mapOf("file" to nombre, "show-sensitive" to "")) }.isFailure) {
        runCatching { a.comando("/export", mapOf("file" to nombre)) }
    }
    // Blocking pause before the file list is read.
    Thread.sleep(1500)
    // Matches on the name's ending, so "flash/pz-antes-balanceo.rsc" counts.
    val txt = a.comando("/file/print")
        .firstOrNull { it["name"].orEmpty().endsWith("$nombre.rsc") }
        ?.get("contents") ?: return@use
    val carpeta = File(Sistema.descargas, "routers").apply { mkdirs() }
    // Keeps only ASCII letters and digits, so "hAP ac²" becomes "hAPac".
    val modeloSeguro = b.modelo.replace(Regex("[^A-Za-z0-9]"), "")
    // The timestamp is in Unix seconds, so two saves in the same second overwrite one file.
    val out = File(carpeta, "Antes-del-balanceo-${modeloSeguro}-${System.currentTimeMillis() / 1000}.rsc")
    out.writeText(txt)
    b.pasos.add("Copia guardada en el router (pz-antes-balanceo) y en ${out.absolutePath}" to true)
}
