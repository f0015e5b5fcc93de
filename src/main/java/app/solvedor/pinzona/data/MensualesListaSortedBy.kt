package app.solvedor.pinzona.data
