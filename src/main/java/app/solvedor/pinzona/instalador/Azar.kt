package app.solvedor.pinzona.instalador

import java.security.SecureRandom

/**
 * Generación de valores aleatorios con java.security.SecureRandom.
 */
object Azar {

    private val secureRandom = SecureRandom()

    /** Letras y dígitos permitidos en las claves, sin caracteres ambiguos. */
    private const val LETRAS = "ABCDEFGHJKMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"

    /** Genera una contraseña de [largo] caracteres tomados de [LETRAS]. */
    fun clave(largo: Int = 10): String =
        (1..largo).map { LETRAS[secureRandom.nextInt(LETRAS.length)] }.joinToString("")

    /** Números de red que nunca se eligen. */
    val PROHIBIDAS = setOf(
        0, 1, 2, 3, 4, 5,
        8, 10, 11, 15, 20,
        50, 88, 99, 100, 101, 111,
        123, 150, 168, 200, 254, 255,
    )

    /**
     * Número de red aleatorio entre 6 y 253, evitando los de [PROHIBIDAS]
     * y los ya ocupados.
     */
    fun red(ocupadas: Set<Int>): Int {
        // If every number from 6 to 253 is forbidden or taken, the list is empty and nextInt(0)
        // throws IllegalArgumentException.
        val libres = (6..253).filter { it !in PROHIBIDAS && it !in ocupadas }
        // nextInt excludes its bound, so any index from 0 to size - 1 can be picked.
        return libres[secureRandom.nextInt(libres.size)]
    }
}
