package app.solvedor.pinzona.ui

import androidx.compose.ui.graphics.Color

/** Paleta de la app; cada color depende de si el tema activo es oscuro. */
object Pz {
    // Verdadero cuando el tema activo es el oscuro.
    private val o get() = Tema.oscuro

    /**
     * Each color is a getter, not a stored value, so every read reflects the current Tema.oscuro;
     * caching one in a val would freeze it to the theme active at that moment.
     */
    val Fondo get() = if (o) Color(0xFF202020) else Color(0xFFF3F3F3)
    val Menu get() = if (o) Color(0xFF1C1C1C) else Color(0xFFEBEBEB)
    val Tarjeta get() = if (o) Color(0xFF2B2B2B) else Color(0xFFFBFBFB)
    val Tarjeta2 get() = if (o) Color(0xFF323232) else Color(0xFFF6F6F6)
    val Borde get() = if (o) Color(0xFF1D1D1D) else Color(0xFFE5E5E5)
    val Borde2 get() = if (o) Color(0xFF3A3A3A) else Color(0xFFD1D1D1)
    /**
     * Alpha 0x0F over white in dark mode and 0x0A over black in light mode give a faint overlay
     * that lightens or darkens whatever sits beneath.
     */
    val Hover get() = if (o) Color(0x0FFFFFFF) else Color(0x0A000000)
    val Green get() = if (o) Color(0xFF2BD48F) else Color(0xFF007A4E)
    val Green2 get() = if (o) Color(0xFF2BD48F) else Color(0xFF009E66)
    /**
     * Text or icons drawn on a Green fill; dark mode pairs the bright green with a very dark
     * green, light mode with white.
     */
    val SobreGreen get() = if (o) Color(0xFF00281A) else Color.White
    val Gold get() = if (o) Color(0xFFF0BA0A) else Color(0xFF9D6B00)
    val Red get() = if (o) Color(0xFFFF99A4) else Color(0xFFC42B1C)
    val Blue get() = if (o) Color(0xFF99C2FF) else Color(0xFF005FB8)
    val Text get() = if (o) Color(0xFFFFFFFF) else Color(0xFF1B1B1B)
    val Text2 get() = if (o) Color(0xFFCFCFCF) else Color(0xFF5D5D5D)
    val Text3 get() = if (o) Color(0xFF9D9D9D) else Color(0xFF8A8A8A)
    // Marca fija, no cambia de tema.
    val Marca = Color(0xFF009E66)

    // Azul marino fijo, no cambia de tema.
    val Navy = Color(0xFF08122C)
}

// Los mismos colores con la grafía que usan las pantallas, y los que solo tienen esa grafía.
val Pz.fondo: Color get() = Fondo
val Pz.tarjeta: Color get() = Tarjeta
val Pz.tarjeta2: Color get() = Tarjeta2
val Pz.borde: Color get() = Borde
val Pz.borde2: Color get() = Borde2
val Pz.green: Color get() = Green
val Pz.green2: Color get() = Green2
val Pz.sobreGreen: Color get() = SobreGreen
val Pz.gold: Color get() = Gold
val Pz.red: Color get() = Red
val Pz.blue: Color get() = Blue
val Pz.text: Color get() = Text
val Pz.text2: Color get() = Text2
val Pz.text3: Color get() = Text3
val Pz.textDim: Color get() = Text3
val Pz.danger: Color get() = Red
val Pz.success: Color get() = Green
val Pz.surf: Color get() = Tarjeta
val Pz.surf2: Color get() = Tarjeta2
val Pz.greenSoft: Color get() = Green.copy(alpha = if (Tema.oscuro) 0.16f else 0.10f)
val Pz.orange: Color get() = if (Tema.oscuro) Color(0xFFFFA95E) else Color(0xFFBC4B00)
val Pz.amber: Color get() = if (Tema.oscuro) Color(0xFFFFCB52) else Color(0xFF8F5E00)
val Pz.cyan: Color get() = if (Tema.oscuro) Color(0xFF5CD6EB) else Color(0xFF00788C)
