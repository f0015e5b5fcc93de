package app.solvedor.pinzona.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Icono, color, título y texto que se muestran juntos. */
data class Viene(
    val icono: ImageVector,
    val color: Color,
    val titulo: String,
    val texto: String,
)
