/*
 * Picks a visual tier, an icon plus a list of colors, from the account's plan state, unless a
 * manual override is set. actual() checks forzado first, then Nube.cuenta?.estado, and tests the
 * rules in a fixed order so the first match wins.
 */
package app.solvedor.pinzona.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import app.solvedor.pinzona.data.Nube

/** Nivel visual según el plan activo. Sale de [Nube.cuenta]?.estado; [forzado] lo fija a mano. */
enum class NivelPlan(val icono: ImageVector, val colores: List<Color>) {
    ULTRA(Icons.Filled.Bolt, listOf(Color(0xFFD6223B), Color(0xFFFF5F78), Color(0xFFFFD0D8), Color(0xFFE5354F))),
    PLATINUM(Icons.Filled.Diamond, listOf(Color(0xFF8D98AA), Color(0xFFD9E0EA), Color(0xFFF7FAFF), Color(0xFFB4BFCD))),
    ORO(Icons.Filled.WorkspacePremium, listOf(Color(0xFFB8860B), Color(0xFFE8B83A), Color(0xFFFFE7A0), Color(0xFFD49B22))),
    LANZAMIENTO(Icons.Filled.RocketLaunch, listOf(Color(0xFF00A86B), Color(0xFF00CD87), Color(0xFF7FE8C0), Color(0xFF4C8DFF))),
    /**
     * NINGUNO carries no colors, so anyone reading colores for it gets an empty list.
     */
    NINGUNO(Icons.Filled.WorkspacePremium, emptyList());

    companion object {
        /**
         * Shared, mutable override; while not null it beats the account state for every caller.
         */
        var forzado: NivelPlan? = null // null = automático
        fun actual(): NivelPlan {
            forzado?.let { return it }
            val e = Nube.cuenta?.estado ?: return NINGUNO
            return when {
                // Order matters: a Pro account with planNombre "ultra" (any case) lands here even
                // if it is also Negocio, before the PLATINUM rule.
                e.esPro && e.planNombre.equals("Ultra", ignoreCase = true) -> ULTRA
                // Negocio, o Pro con un plan que no es "pro" ni "basica"
                e.esNegocio || (e.esPro && e.plan !in listOf("pro", "basica")) -> PLATINUM
                // Only Pro accounts on plan "pro" or "basica" reach this point, since other Pro
                // plans already took PLATINUM.
                e.esPro && e.conInsignia -> ORO
                e.lanzamiento -> LANZAMIENTO
                // A Pro account without insignia that is in lanzamiento stops at LANZAMIENTO
                // above, so only the rest end here.
                e.esPro -> ORO
                else -> NINGUNO
            }
        }
    }
}
