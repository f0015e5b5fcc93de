/*
 * Writes one simulated live sample into Rt, turning the bajada and subida refs into Long by
 * dropping any fraction.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Activo
import app.solvedor.pinzona.mikrotik.InfoRouter

import java.util.Random

import kotlin.jvm.internal.Ref

internal suspend fun simularVivo(vivos: List<Activo>, b: Ref.DoubleRef, s: Ref.DoubleRef, r: Random) {
    Rt.activos = vivos; Rt.vivoBajada = b.element.toLong(); Rt.vivoSubida = s.element.toLong()
    // Appends the new pair and keeps only the newest 30 samples.
    Rt.vivoHistoria = (Rt.vivoHistoria + (b.element.toLong() to s.element.toLong())).takeLast(30)
    // nextInt(17) gives 0 to 16, so cpu falls in 18 to 34; a null info stays null.
    Rt.info = Rt.info?.copy(modelo = tr("RB4011iGS+"), cpu = 18 + r.nextInt(17))
}
