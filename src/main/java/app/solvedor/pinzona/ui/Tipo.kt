package app.solvedor.pinzona.ui

/** Clase de aviso que se muestra. */
enum class Tipo { OK, AVISO, MAL, INFO }
