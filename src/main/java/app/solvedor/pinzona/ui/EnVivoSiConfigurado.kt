package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Rt

/** Lee el estado en vivo, sólo si hay configuración. */
internal suspend fun enVivoSiConfigurado() {
    // Skipped when cfg is null; runCatching swallows any failure, so callers never see an error.
    if (Rt.cfg != null) runCatching { Rt.enVivo() }
}
