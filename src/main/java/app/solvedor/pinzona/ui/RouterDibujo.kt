/*
 * Turns a factory model identifier into a display name and into one of the router families, then
 * draws a small picture of a device of that family on a square Canvas. The composable classifies
 * the model and sends the draw scope to the helper for that family. Each helper takes its
 * coordinates as fractions of the canvas width and height, so the picture scales with the
 * requested size. The helpers share a ground-shadow primitive, a box primitive and a signal-arc
 * primitive.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

private val nombres = mapOf(
    "C52IG-5HAXD2HAXD" to "hAP ax\u00b2",
    "C53UIG+5HPAXD2HPAXD" to "hAP ax\u00b3",
    "L41G-2AXD" to "hAP ax lite",
    "E62IUGS-2AXD5AXT" to "hAP ax S",
    "RBD52G-5HACD2HND" to "hAP ac\u00b2",
    "RBD53IG-5HACD2HND" to "hAP ac\u00b3",
    "RB952UI-5AC2ND" to "hAP ac lite",
    "RB941-2ND" to "hAP lite",
    "RB951UI-2ND" to "hAP",
    "RB4011IGS+" to "RB4011",
    "RB4011IGS+5HACQ2HND" to "RB4011 WiFi",
    "RB5009UG+S+" to "RB5009",
    "RB5009UPR+S+" to "RB5009 PoE",
    "RB750GR3" to "hEX",
    "RB760IGS" to "hEX S",
    "E50UG" to "hEX (2024)",
    "L009UIGS" to "L009",
    "RB3011UIAS" to "RB3011",
    "RB1100X4" to "RB1100",
    "RBCAPGI-5ACD2ND" to "cAP ac",
    "CAPGI-5HAXD2HAXD" to "cAP ax",
    "RBMAP2ND" to "mAP",
    "RBMAPL-2ND" to "mAP lite",
)

/**
 * Traduce el identificador de fábrica ("RB5009UPR+S+") al nombre comercial
 * ("RB5009 PoE"). Un modelo no listado se muestra en su forma original.
 */
fun nombreComercial(modelo: String): String {
    // Trimming happens before the lookup, so stray spaces don't stop a match. A model with no
    // entry still comes back trimmed, in its original case.
    val m = modelo.trim()
    // The lookup key is upper-cased with the root locale, so " rb941-2nd " finds the same entry as
    // "RB941-2ND".
    nombres[m.uppercase(Locale.ROOT)]?.let { return it }
    // This prefix test ignores case and runs only after a table miss.
    if (m.startsWith("CHR", ignoreCase = true)) return "Router virtual (CHR)"
    // A caret exponent becomes a superscript digit, so "x^2" turns into "x²". If the text is empty
    // after trimming, a fixed brand label is returned instead.
    return m.replace("^2", "\u00b2").replace("^3", "\u00b3").ifBlank { "MikroTik" }
}

/** Clasifica el modelo por fragmentos de su nombre; el orden de las reglas importa. */
fun familiaRouter(modelo: String): FamiliaRouter {
    // All the fragments below are lowercase, so matching on the lowered name ignores case.
    val m = modelo.lowercase(Locale.ROOT)
    fun hay(vararg x: String) = x.any { m.contains(it) }
    return when {
        // This rule comes first, so any name containing one of these fragments counts as virtual,
        // whatever else it contains.
        hay("chr", "virtual", "qemu") -> FamiliaRouter.VIRTUAL
        hay("sxt", "lhg", "ltap", "groove", "disc", "qrt", "ldf", "netmetal", "basebox", "wap", "omnitik",
            "cube", "audience") -> FamiliaRouter.ANTENA
        // The check is a substring test, so this rule is tried before the one for "map". The
        // exclusion keeps names that contain the desktop fragment out of both this rule and the
        // next.
        hay("cap", "rbcap") && !hay("hap") -> FamiliaRouter.TECHO
        // A name such as "rbmapl-2nd" contains "map" but not "hap", so it lands here before the
        // desktop rule is tried.
        hay("map") && !hay("hap") -> FamiliaRouter.MINI
        hay("rb4011", "ccr", "rb1100", "rb3011", "crs", "rb2011") -> FamiliaRouter.RACK
        hay("hex", "rb750", "rb760", "rb5009", "l009", "e50ug", "rb450", "rb260") -> FamiliaRouter.CABLE
        hay("hap", "c52", "c53", "l41", "rbd52", "rbd53", "rb951", "rb952", "rb941", "e62",
            "chateau") -> FamiliaRouter.ESCRITORIO
        else -> FamiliaRouter.OTRO
    }
}

/** Dibuja el equipo según su familia, con Canvas. */
@Composable
fun RouterDibujo(modelo: String, tam: Dp = 64.dp, modifier: Modifier = Modifier) {
    // The family is worked out during composition. The drawing lambda only switches on the result.
    val familia = familiaRouter(modelo)
    // The same size is used for width and height, so every helper draws in a square.
    Canvas(modifier.size(tam)) {
        when (familia) {
            FamiliaRouter.ESCRITORIO -> escritorio()
            FamiliaRouter.CABLE -> cable()
            FamiliaRouter.RACK -> rack()
            FamiliaRouter.TECHO -> techo()
            FamiliaRouter.ANTENA -> antena()
            FamiliaRouter.MINI -> mini()
            FamiliaRouter.VIRTUAL -> virtual()
            FamiliaRouter.OTRO -> otro()
        }
    }
}

private val Verde = Color(0xFF00CD87)
private val Sombra = Color(0x33000000)

/**
 * Draws a flat ellipse whose height is 16% of its width. The radial gradient starts as 25%-alpha
 * black at the centre and reaches full transparency at half the width.
 */
private fun DrawScope.sombra(cx: Float, cy: Float, ancho: Float) {
    val alto = ancho * 0.16f
    drawOval(
        brush = Brush.radialGradient(
            listOf(Color(0x40000000), Color(0x00000000)),
            center = Offset(cx, cy),
            radius = ancho / 2,
        ),
        topLeft = Offset(cx - ancho / 2, cy - alto / 2),
        size = Size(ancho, alto),
    )
}

/** Arcos de señal inalámbrica sobre el punto [c], con un punto en el centro. */
private fun DrawScope.ondas(c: Offset, r: Float, n: Int = 3, color: Color = Verde) {
    // With r = 30 and n = 3, the radii are 10, 20 and 30, and the alphas are 0.78, 0.56 and 0.34,
    // so the outer arcs fade.
    for (i in 1..n) {
        val rr = r * i / n
        // In Compose, angles grow clockwise from three o'clock. A start of 225° with a 90° sweep
        // therefore draws the top quarter of each circle, above the point.
        drawArc(color.copy(alpha = 1f - i * 0.22f),
            startAngle = 225f, sweepAngle = 90f, useCenter = false,
            topLeft = Offset(c.x - rr, c.y - rr), size = Size(rr * 2, rr * 2),
            style = Stroke(size.width * 0.045f, cap = StrokeCap.Round))
    }
    drawCircle(color, size.width * 0.03f, c)
}

/** Prisma con cara superior inclinada y sombra al pie. */
private fun DrawScope.caja(
    x: Float, y: Float, w: Float, h: Float,
    arriba: Brush, frente: Brush, rad: Float, fondo: Float = h * 0.28f,
) {
    // The shadow is drawn first so both faces paint over it. It sits 6% of the height below the
    // box and is 15% wider than the box.
    sombra(x + w / 2, y + h + h * 0.06f, w * 1.15f)
    // cara superior (el ruteador visto desde arriba y un poco de frente)
    val tapa = Path().apply {
        // The back edge is shifted right by 0.6·fondo, which makes the top face a slanted
        // parallelogram that meets the front face at y + fondo.
        moveTo(x + fondo * 0.6f, y)
        lineTo(x + w + fondo * 0.6f, y)
        lineTo(x + w, y + fondo)
        lineTo(x, y + fondo)
        close()
    }
    drawPath(tapa, arriba)
    // cara frontal
    drawRoundRect(
        brush = frente,
        topLeft = Offset(x, y + fondo),
        size = Size(w, h - fondo),
        cornerRadius = CornerRadius(rad, rad),
    )
}

private fun DrawScope.escritorio() {
    val w = size.width
    val h = size.height
    // On a 100-unit canvas, the top face runs from y 42 to 53.2, the front face from 53.2 to 82,
    // and the shadow is centred at 84.4.
    caja(w * 0.14f, h * 0.42f, w * 0.68f, h * 0.40f,
        arriba = Brush.linearGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE3E7EE))),
        frente = Brush.verticalGradient(listOf(Color(0xFFF4F6FA), Color(0xFFC9CFD9))),
        rad = w * 0.05f)
    // luces de puerto
    for (i in 0..3) {
        // Four lights sit 7% of the width apart. Only the first is green; the other three are blue
        // at 80% alpha.
        drawCircle(if (i == 0) Verde else Color(0xFF4C8DFF).copy(0.8f),
            radius = w * 0.018f, center = Offset(w * (0.24f + i * 0.07f), h * 0.72f))
    }
    // ondas de wifi
    ondas(Offset(w * 0.48f, h * 0.38f), w * 0.30f, n = 3)
}

private fun DrawScope.cable() {
    val w = size.width
    val h = size.height
    caja(w * 0.08f, h * 0.38f, w * 0.78f, h * 0.40f,
        arriba = Brush.linearGradient(listOf(Color(0xFF4A5160), Color(0xFF2A2F3A))),
        frente = Brush.verticalGradient(listOf(Color(0xFF353B48), Color(0xFF1B1F27))),
        rad = w * 0.04f)
    // puertos RJ45 al frente
    for (i in 0..4) {
        // Five ports start at 0.15 of the width and are spaced 0.13 apart. Each is 0.10 wide, so
        // the last one ends at 0.77, inside the box edge at 0.86.
        val px = w * (0.15f + i * 0.13f)
        val py = h * 0.58f
        drawRoundRect(Color(0xFF0B0D12), Offset(px, py), Size(w * 0.10f, h * 0.11f),
            cornerRadius = CornerRadius(w * 0.01f))
        drawRect(Color(0xFFD4A82A), Offset(px + w * 0.02f, py + h * 0.015f),
            Size(w * 0.06f, h * 0.018f))
        // Each port's light sits just above it, centred horizontally on the port.
        drawCircle(Verde, w * 0.012f, Offset(px + w * 0.05f, py - h * 0.035f))
    }
}

private fun DrawScope.rack() {
    val w = size.width
    val h = size.height
    // No box primitive is used here, so the shadow is drawn by hand before the body.
    sombra(w * 0.5f, h * 0.72f, w * 1.0f)
    // orejeta montura del rack
    drawRoundRect(Color(0xFF3A404C), Offset(w * 0.02f, h * 0.36f), Size(w * 0.96f, h * 0.3f),
        cornerRadius = CornerRadius(w * 0.02f))
    // cuerpo
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color(0xFF2E3440), Color(0xFF14171D))),
        topLeft = Offset(w * 0.08f, h * 0.34f), size = Size(w * 0.84f, h * 0.34f),
        cornerRadius = CornerRadius(w * 0.02f),
    )
    // tornillos
    drawCircle(Color(0xFF8A93A3), w * 0.015f, Offset(w * 0.05f, h * 0.51f))
    drawCircle(Color(0xFF8A93A3), w * 0.015f, Offset(w * 0.95f, h * 0.51f))
    // puertos
    for (fila in 0..1) for (i in 0..4) {
        // Two rows of five ports: columns start at 0.14 and are spaced 0.11 apart, and the second
        // row is 0.12 of the height lower.
        val px = w * (0.14f + i * 0.11f)
        val py = h * (0.40f + fila * 0.12f)
        drawRoundRect(Color(0xFF07080B), Offset(px, py), Size(w * 0.085f, h * 0.09f),
            cornerRadius = CornerRadius(w * 0.008f))
        drawRect(Color(0xFFD4A82A), Offset(px + w * 0.015f, py + h * 0.012f),
            Size(w * 0.055f, h * 0.014f))
    }
    // One larger port sits right of the grid. It starts at 0.72, clear of the last column, which
    // ends at 0.665.
    drawRoundRect(Color(0xFF07080B), Offset(w * 0.72f, h * 0.43f), Size(w * 0.14f, h * 0.12f),
        cornerRadius = CornerRadius(w * 0.01f))
    drawCircle(Verde, w * 0.014f, Offset(w * 0.79f, h * 0.61f))
    drawCircle(Color(0xFF4C8DFF), w * 0.014f, Offset(w * 0.84f, h * 0.61f))
}

private fun DrawScope.techo() {
    val w = size.width
    val h = size.height
    sombra(w * 0.5f, h * 0.73f, w * 0.85f)
    // domo: elipse blanca con sombra interior
    drawOval(
        brush = Brush.verticalGradient(listOf(Color(0xFFFFFFFF), Color(0xFFCDD3DD))),
        topLeft = Offset(w * 0.10f, h * 0.38f), size = Size(w * 0.80f, h * 0.34f),
    )
    // A smaller, lighter oval is painted over the outer one, leaving a darker rim.
    drawOval(
        brush = Brush.verticalGradient(listOf(Color(0xFFF7F9FC), Color(0xFFE2E6ED))),
        topLeft = Offset(w * 0.16f, h * 0.40f), size = Size(w * 0.68f, h * 0.24f),
    )
    // el destello verde del cAP
    drawOval(Verde, Offset(w * 0.44f, h * 0.49f), Size(w * 0.12f, h * 0.06f),
        style = Stroke(w * 0.025f))
    // n = 2 gives two arcs, at half and full radius.
    ondas(Offset(w * 0.50f, h * 0.34f), w * 0.22f, n = 2)
}

private fun DrawScope.antena() {
    val w = size.width
    val h = size.height
    // poste
    drawLine(Color(0xFF8A93A3), Offset(w * 0.44f, h * 0.55f), Offset(w * 0.44f, h * 0.92f),
        strokeWidth = w * 0.05f, cap = StrokeCap.Round)
    // The pole goes down first and the dish is painted over its top end, so only the lower part of
    // the pole shows. The shadow is centred on the pole's foot.
    sombra(w * 0.44f, h * 0.92f, w * 0.45f)
    // parábola
    drawOval(
        brush = Brush.radialGradient(listOf(Color(0xFFFFFFFF), Color(0xFFC6CCD6)),
            center = Offset(w * 0.44f, h * 0.42f), radius = w * 0.30f),
        topLeft = Offset(w * 0.18f, h * 0.20f), size = Size(w * 0.52f, h * 0.52f),
    )
    drawOval(Color(0xFF9AA3B2), Offset(w * 0.36f, h * 0.38f), Size(w * 0.16f, h * 0.16f))
    // tres arcos concéntricos a la derecha
    for (i in 1..3) {
        // Each arc's radius grows by 0.09 of the width: 0.21, 0.30 and 0.39. The alpha drops from
        // 0.75 to 0.25.
        val r = w * (0.12f + i * 0.09f)
        // A start of -40° with an 80° sweep is centred on three o'clock, so the arcs open to the
        // right of the dish.
        drawArc(Verde.copy(alpha = 1f - i * 0.25f),
            startAngle = -40f, sweepAngle = 80f, useCenter = false,
            topLeft = Offset(w * 0.62f - r, h * 0.46f - r), size = Size(r * 2, r * 2),
            style = Stroke(w * 0.035f, cap = StrokeCap.Round))
    }
}

private fun DrawScope.mini() {
    val w = size.width
    val h = size.height
    // fondo is set to 0.10·h instead of the default 0.28·h, which gives the small box a shallower
    // top.
    caja(w * 0.30f, h * 0.50f, w * 0.38f, h * 0.32f,
        arriba = Brush.linearGradient(listOf(Color(0xFFFFFFFF), Color(0xFFE3E7EE))),
        frente = Brush.verticalGradient(listOf(Color(0xFFF4F6FA), Color(0xFFC9CFD9))),
        rad = w * 0.05f, fondo = h * 0.10f)
    drawCircle(Verde, w * 0.02f, Offset(w * 0.44f, h * 0.74f))
    ondas(Offset(w * 0.49f, h * 0.46f), w * 0.24f, n = 3)
}

private fun DrawScope.virtual() {
    val w = size.width
    val h = size.height
    // nube
    val nube = Brush.verticalGradient(listOf(Color(0xFF8FB4FF), Color(0xFF4C8DFF)))
    // These three circles and the rounded bar below all use one brush. They merge into a single
    // cloud outline.
    drawCircle(nube, w * 0.17f, Offset(w * 0.36f, h * 0.50f))
    drawCircle(nube, w * 0.22f, Offset(w * 0.55f, h * 0.42f))
    drawCircle(nube, w * 0.15f, Offset(w * 0.72f, h * 0.54f))
    drawRoundRect(nube, Offset(w * 0.22f, h * 0.50f), Size(w * 0.62f, h * 0.19f),
        cornerRadius = CornerRadius(w * 0.10f))
    for (i in 0..1) {
        // Two dark slots stacked 0.11 of the height apart.
        drawRoundRect(Color(0xFF0B1F45), Offset(w * 0.38f, h * (0.44f + i * 0.11f)),
            Size(w * 0.26f, h * 0.08f), cornerRadius = CornerRadius(w * 0.015f))
        // Each light is 0.04 of the height below its slot's top, which is the slot's vertical
        // centre.
        drawCircle(Verde, w * 0.014f, Offset(w * 0.43f, h * (0.48f + i * 0.11f)))
    }
}

private fun DrawScope.otro() {
    // el router genérico de toda la vida
    val w = size.width
    val h = size.height
    // Both antennas end at 0.50 of the height, below the box top at 0.46. Because they are drawn
    // before the box, the box covers their bases.
    drawLine(Color(0xFF3A404C), Offset(w * 0.28f, h * 0.50f), Offset(w * 0.22f, h * 0.18f),
        strokeWidth = w * 0.045f, cap = StrokeCap.Round)
    drawLine(Color(0xFF3A404C), Offset(w * 0.72f, h * 0.50f), Offset(w * 0.78f, h * 0.18f),
        strokeWidth = w * 0.045f, cap = StrokeCap.Round)
    caja(w * 0.12f, h * 0.46f, w * 0.74f, h * 0.34f,
        arriba = Brush.linearGradient(listOf(Color(0xFF4A5160), Color(0xFF2A2F3A))),
        frente = Brush.verticalGradient(listOf(Color(0xFF353B48), Color(0xFF1B1F27))),
        rad = w * 0.04f)
    // The first two lights are green and the other two blue, spaced 0.08 of the width apart.
    for (i in 0..3) drawCircle(if (i < 2) Verde else Color(0xFF4C8DFF),
        w * 0.018f, Offset(w * (0.26f + i * 0.08f), h * 0.70f))
}
