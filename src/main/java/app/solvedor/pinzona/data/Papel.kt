/*
 * Two paper sizes, each with a title from tr and a width in dp.
 */
package app.solvedor.pinzona.data

enum class Papel(val titulo: String, val anchoDp: Int) { MM58(tr("58 mm"), 250), MM80(tr("80 mm"), 330) }
