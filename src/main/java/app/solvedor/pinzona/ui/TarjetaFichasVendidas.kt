package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.solvedor.pinzona.data.FichaReal

/** Conteo de fichas vendidas. */
@Composable
private fun ColumnScope.TarjetaFichasVendidas(fichas: List<FichaReal>) {
    // Shows only the list size, as plain text, with no singular or plural form.
    Dato("Fichas vendidas", "${fichas.size}")
}
