/*
 * Deletes the given router from Nube by id and ignores any failure.
 */
package app.solvedor.pinzona.data

internal suspend fun quitar(r: RouterNube) {
    runCatching { Nube.borrarRouter(r.id) }
}
