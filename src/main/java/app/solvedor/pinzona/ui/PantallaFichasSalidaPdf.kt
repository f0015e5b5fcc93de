package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.PlanRouter

/** PDF de las rutas que devuelve [sel]. */
internal suspend fun salidaPdf(sel: () -> List<Pair<String, PlanRouter>>): String = Salida.pdf(sel())
