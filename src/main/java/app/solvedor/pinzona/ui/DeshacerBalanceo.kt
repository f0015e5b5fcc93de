package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

/** Vuelve el router a como estaba antes del balanceo. */
fun deshacerBalanceo(b: Bal) {
    // `use` closes the API connection even if undoing throws.
    b.api().use { a -> Balanceo.deshacer(a) }
}
