package app.solvedor.pinzona.ui

import app.solvedor.pinzona.instalador.Vecina

// La señal más fuerte (número más grande, ej. -48) va primero, y así sucesivamente.
val vecinasPorDbm: Comparator<Vecina> = compareByDescending { it.dbm }
