/*
 * Defines eight router family constants as a closed enum set.
 */
package app.solvedor.pinzona.ui

enum class FamiliaRouter {
    ESCRITORIO,
    CABLE,
    RACK,
    TECHO,
    ANTENA,
    MINI,
    VIRTUAL,
    OTRO,
}
