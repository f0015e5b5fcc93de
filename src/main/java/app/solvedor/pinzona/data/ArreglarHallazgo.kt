package app.solvedor.pinzona.data

import app.solvedor.pinzona.mikrotik.Seguridad

// Aplica el arreglo de un hallazgo de seguridad.
suspend fun arreglarHallazgo(x: Seguridad.Hallazgo): String{
    // The message is built only after the call returns without throwing.
    Rt.arreglarSeguridad(x.id); return "Arreglado: ${x.titulo}"
}
