package app.solvedor.pinzona.ui

import app.solvedor.pinzona.data.Balanceo

/** Deshace el balanceo si hay uno en el router */
suspend fun deshacerSiHay(balancer: Bal) =
    balancer.api().use { api ->
        if (Balanceo.hay(api)) Balanceo.deshacer(api)
    }
