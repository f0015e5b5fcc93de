/*
 * Orders files newest first by swapping the arguments when comparing modification times.
 */
package app.solvedor.pinzona.data

import java.io.File
import kotlin.comparisons.compareValues

/** Los más recientes primero. */
class EnPcComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(b.lastModified(), a.lastModified())
}
