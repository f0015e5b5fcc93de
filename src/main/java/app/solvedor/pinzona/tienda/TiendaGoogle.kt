package app.solvedor.pinzona.tienda

import kotlin.Pair

/**
 * Tienda de Google Play. Por ahora está apagada: no hay compras
 * pendientes y consumir no hace nada.
 */
object TiendaGoogle {

    /** Indica si la tienda de Google está disponible; por ahora siempre apagada. */
    const val DISPONIBLE = false

    /** Compras pendientes de acreditar; mientras la tienda esté apagada, ninguna. */
    suspend fun pendientes(): List<Pair<String, String>> = emptyList()

    /** Consume la compra con ese token; mientras la tienda esté apagada, no hace nada. */
    suspend fun consumir(token: String): Unit { }
}
