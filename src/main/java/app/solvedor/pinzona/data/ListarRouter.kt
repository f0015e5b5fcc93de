/*
 * Lists router files named pz-*.backup or pz-*.rsc over one API session, closed by use, sorted by
 * name descending; Rt.cfg must already be set.
 */
package app.solvedor.pinzona.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Archivos pz-*.backup y pz-*.rsc guardados en el router. */
suspend fun listarRouter(): List<Respaldos.Archivo> = withContext(Dispatchers.IO) {
    val f = Rt.cfg!!
    Rt.abrirApi(f).use {
        it.comando("/file/print", mapOf(".proplist" to "name,size,creation-time,last-modified"))
            .filter {
                // Matches on the last path segment, so files inside folders qualify, while the
                // stored name keeps the full path.
                val n = it["name"].orEmpty().substringAfterLast('/')
                n.startsWith("pz-") && (n.endsWith(".backup") || n.endsWith(".rsc"))
            }
            .map {
                val n = it["name"].orEmpty()
                Respaldos.Archivo(n, it["size"].orEmpty(), it["last-modified"] ?: it["creation-time"].orEmpty())
            }.sortedWith(EnRouterComparator())
    }
}
