/*
 * Paints an animated full-size background on one Canvas, back to front: a dark diagonal gradient,
 * two soft radial glows, a faint grid, 70 drifting points joined by fading lines, and arcs near
 * the lower-right corner. The point data is built once from a fixed seed, so the layout is the
 * same every time. Only the looping phase t changes, and each new value redraws the whole canvas.
 */
package app.solvedor.pinzona.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/** Fondo vivo: malla de puntos en movimiento suave con conexiones. */
@Composable
fun FondoTecno(modifier: Modifier = Modifier.fillMaxSize()) {
    val puntos = remember {
        val r = Random(7)
        // Each point holds a base x and y as fractions in [0, 1), a phase in [0, 6.28) and a speed
        // factor in [0.4, 1.4).
        List(70) { floatArrayOf(r.nextFloat(), r.nextFloat(), r.nextFloat() * 6.28f, 0.4f + r.nextFloat()) }
    }
    val tr = rememberInfiniteTransition()
    // t rises linearly from 0 to about 2π over 60 seconds and then jumps back to 0.
    val t by tr.animateFloat(
        0f, 6.2832f, infiniteRepeatable(tween(60000, easing = LinearEasing), RepeatMode.Restart),
    )
    val verde = Color(0xFF00CD87)
    val oro = Color(0xFFF0BA0A)
    Canvas(modifier) {
        drawRect(
            Brush.linearGradient(
                listOf(Color(0xFF050B1E), Color(0xFF08122C), Color(0xFF0C2148)),
                Offset.Zero, Offset(size.width, size.height),
            )
        )
        drawCircle(
            Brush.radialGradient(listOf(verde.copy(alpha = 0.16f), Color.Transparent),
                Offset(size.width * 0.15f, size.height * 0.85f), size.minDimension * 0.6f),
            size.minDimension * 0.6f, Offset(size.width * 0.15f, size.height * 0.85f),
        )
        drawCircle(
            Brush.radialGradient(listOf(Color(0xFF2F6BFF).copy(alpha = 0.14f), Color.Transparent),
                Offset(size.width * 0.85f, size.height * 0.15f), size.minDimension * 0.55f),
            size.minDimension * 0.55f, Offset(size.width * 0.85f, size.height * 0.15f),
        )
        val paso = 48f
        var g = 0f
        // The grid lines are 48 px apart in each direction, whatever the canvas size.
        while (g < size.width) { drawLine(Color.White.copy(alpha = 0.035f), Offset(g, 0f), Offset(g, size.height)); g += paso }
        g = 0f
        while (g < size.height) { drawLine(Color.White.copy(alpha = 0.035f), Offset(0f, g), Offset(size.width, g)); g += paso }

        // Each point circles its base by 2.5% of the width and height; a base x of 0.5 on a 1000
        // px width moves between 475 and 525.
        val pos = puntos.map { p ->
            Offset(
                (p[0] + 0.025f * sin(t * p[3] + p[2])) * size.width,
                (p[1] + 0.025f * cos(t * p[3] + p[2])) * size.height,
            )
        }
        val lejos = size.minDimension * 0.17f
        // Each of the 2415 pairs is tested per frame, and a pair is joined only if it is closer
        // than 17% of the shorter side; at half that distance the alpha is 0.11.
        for (i in pos.indices) for (j in i + 1 until pos.size) {
            val d = hypot(pos[i].x - pos[j].x, pos[i].y - pos[j].y)
            if (d < lejos) drawLine(
                verde.copy(alpha = 0.22f * (1 - d / lejos)), pos[i], pos[j], strokeWidth = 1f
            )
        }
        pos.forEachIndexed { i, p ->
            val c = if (i % 9 == 0) oro else verde
            // A faint 6 px halo is drawn first, with the brighter 2.2 px core over it.
            drawCircle(c.copy(alpha = 0.18f), 6f, p)
            drawCircle(c.copy(alpha = 0.85f), 2.2f, p)
        }
        // arcos concéntricos decorativos, esquina inferior derecha
        val centro = Offset(size.width * 0.9f, size.height * 0.92f)
        for (k in 1..4) {
            val radio = 60f * k
            // Radii run 60 to 240 px, and alpha falls from 0.22 for the inner arc to 0.10 for the
            // outer one.
            drawArc(verde.copy(alpha = 0.10f + 0.04f * (4 - k)), 200f, 50f, false,
                Offset(centro.x - radio, centro.y - radio), Size(radio * 2, radio * 2), style = Stroke(5f))
        }
        drawCircle(verde.copy(alpha = 0.5f), 7f, centro)
    }
}
