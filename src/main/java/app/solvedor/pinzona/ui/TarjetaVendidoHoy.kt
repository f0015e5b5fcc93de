package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.FichaReal
import app.solvedor.pinzona.data.Rt

/** Venta del día: lo vendido más el conteo de fichas [hoy]. */
@Composable
private fun ColumnScope.TarjetaVendidoHoy(hoy: List<FichaReal>) {
    // Uses Rt.total without a divisa and formats it in Dinero.principal, so the amount always
    // shows in the main currency.
    Dato("Vendido hoy", Dinero.fmt(Rt.total(hoy), Dinero.principal), color = Pz.green)
    // cuenta picks singular or plural by the list size, so an empty list still shows a count.
    Text(cuenta(hoy.size, "ficha", "fichas"), color = Pz.text2, fontSize = 13.sp)
}
