package app.solvedor.pinzona.data

// Deja un adaptador para que tome IP sola ("automático")
suspend fun ponerAutomatico(m: AdaptadoresPc.Adaptador): String{ return AdaptadoresPc.ponerAutomatico(m).orEmpty() }
