package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Nube

// Cierra la sesión de la nube.
suspend fun salirNube() {
    // Any failure thrown by Nube.salir reaches the caller unchanged.
    Nube.salir()
}
