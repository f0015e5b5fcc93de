package app.solvedor.pinzona.data

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orden ascendente por nombre de interfaz dentro del primer criterio. */
class FibraInterfacesThenBy(
    private val previous: Comparator<Fibra.Interfaz>,
) : Comparator<Fibra.Interfaz> {
    override fun compare(a: Fibra.Interfaz, b: Fibra.Interfaz): Int {
        // The name is only consulted on a tie from the previous comparator. Equal names with equal
        // first keys compare as 0.
        val c = previous.compare(a, b)
        return if (c != 0) c
        else compareValues(a.nombre, b.nombre)
    }
}
