/*
 * Steps of the assistant, from connecting through options and applying to done.
 */
package app.solvedor.pinzona.ui

enum class PasoAsistente { CONECTAR, OPCIONES, APLICANDO, LISTO }
