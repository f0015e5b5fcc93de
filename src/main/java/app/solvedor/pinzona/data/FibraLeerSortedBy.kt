package app.solvedor.pinzona.data

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

/** Por nombre en minúsculas; si el nombre está vacío, por usuario. */
class FibraLeerSortedBy : Comparator<Fibra.Cliente> {
    override fun compare(a: Fibra.Cliente, b: Fibra.Cliente): Int {
        // Only the nombre is lowercased; a blank nombre falls back to usuario as-is, so usuario
        // compares case-sensitively against lowercased names.
        val na = a.nombre.lowercase(Locale.ROOT).ifBlank { a.usuario }
        val nb = b.nombre.lowercase(Locale.ROOT).ifBlank { b.usuario }
        return compareValues(na, nb)
    }
}
