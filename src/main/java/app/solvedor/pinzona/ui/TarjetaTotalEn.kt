package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Divisa
import app.solvedor.pinzona.data.FichaReal
import app.solvedor.pinzona.data.Rt

/** Total acumulado en una divisa; la primera va en verde. */
@Composable
private fun ColumnScope.TarjetaTotalEn(
    divisa: Divisa,
    fichas: List<FichaReal>,
    indice: Int,
) {
    // The label lowercases divisa.nombre; only index zero gets green, so callers must pass the
    // list position.
    Dato(
        "Total en ${divisa.nombre.lowercase()}",
        Dinero.fmt(Rt.total(fichas, divisa), divisa),
        color = if (indice == 0) Pz.green else Pz.text,
    )
}
