/*
 * Holds one tool entry with its title, text, icon, color and pro flag, plus an optional screen and
 * an optional suspend action returning text.
 */
package app.solvedor.pinzona.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class Herramienta(
    val titulo: String,
    val que: String,
    val icono: ImageVector,
    val color: Color,
    val pro: Boolean,
    val ir: Pantalla? = null,
    val accion: (suspend () -> String)? = null,
)
